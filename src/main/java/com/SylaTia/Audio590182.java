/*
 * Shows one audio playlist with playback controls and drives it through a bound AudioService,
 * while an AudioCacheService tracks downloaded copies of remote tracks. The playlist is either
 * built from resource arrays in onCreate or loaded and expanded by Audio590182_PlaylistManager,
 * whose local broadcasts hand the result to the adapter and, when the service holds the same
 * playlist, to the service. onStart binds both services and registers four local receivers; onStop
 * may save the playlist, then unbinds and unregisters them. Row context menus use the row as item
 * id and the action as group id. CacheSyncTask reconciles cache entries with files on disk and
 * with the current track.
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
 * Acts as click listener for the control buttons, as row-click listener for the list and as
 * builder of each row's context menu, so the adapter reports taps and long presses back to this
 * activity instead of handling them itself.
 */
public class Audio590182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt that also serve as context-menu group ids
     * for ringtone, notification and alarm; onContextItemSelected, setSoundWithPermission and
     * onRequestPermissionsResult all switch on these same three values, so changing one changes
     * every path.
     */
    private static final int READ_EXTERNAL_STORAGE_RING = 1;
    private static final int READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int READ_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code given to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume a pending sound request.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: DLG_PROGRESS is shown while track details are fetched, and its
     * onPrepareDialog starts the fetch; DLG_TRACK_INFO then shows the gathered fields.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this activity; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toolbar color
    private int toolbarColor;

    // Save user interface state
    private String statusText;

    // Service
    private AudioService audioService;
    /**
     * Null whenever the receiver is not registered: onStart creates and registers it only when
     * null, and onStop unregisters and nulls it, so one registration exists at a time. The other
     * three receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service and ad controller
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that has not yet connected.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any; startCacheSync cancels it before replacing it, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; every fresh lookup resets it to 0 so new details open at the top.
     */
    int trackInfoScrollY;

    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status block that fillTrackInfo builds from online state, listener counts and
     * bitrate; the file paths set it to "" so onPrepareDialog hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: set before showDialog(DLG_PROGRESS) so onPrepareDialog
     * knows what to fetch, saved as a parcelable so a recreated activity can restart the fetch,
     * and cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running details task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    // Last stream URL that had no usable metadata
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves the list and whether onRestart re-expands or reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are present;
     * onServiceConnected and refreshList clear it after one attempt.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item; null before the options menu exists or when the menu dropped it,
     * which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set from the expandable check, so
     * only manager-built playlists show refresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by cancel,
     * saved across recreation, and used in onCreate to load the playlist without the 24-hour age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance of the same playlist in onServiceConnected,
     * after which both sides share one object with its index, order and modes.
     */
    private Playlist playlist;
    private AdController adController;

    // UI references
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds -1 until onCreate stores AppInfo.getThemeId in it; share text passes it to
     * AppInfo.getAppName.
     */
    int defaultColor = -1;

    // State for pending write settings permission
    private int pendingPermissionRequest = -1;
    /**
     * Row position of the pending sound request, paired with pendingPermissionRequest, which holds
     * the type code 1 to 3; -1 in either means nothing is pending. The pair survives the
     * permission prompts, the write-settings screen and recreation, and is reset to -1 after use
     * or refusal.
     */
    private int pendingItemPosition = -1;

    // Player that will be used
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and then reused, so each message replaces the text of the same toast rather
     * than making a new one.
     */
    private Toast toast = null;

    // Color for the player controls
    private int primaryColor = 0xDFFFFFFF;

    // Color for the shuffle and repeat indicators
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Plays the same role as cacheBindRequested for the playback service; playTrack also sets it
     * when it has to bind.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the row menu entries and the share action; all start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick so currentTimeView alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks open
     * and remove dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only,
     * -1 for none; whichever of onServiceConnected or refreshList first finds both service and
     * playlist plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it brings the controls up to date with the service,
     * settles which playlist object both sides use, then performs any pending automatic start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the service object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and buttons match whatever the service is
            // already doing before any playlist is handed over.
            updateProgress();

            // If playback is paused, blink the current time
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If playlist is set
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that is the same playlist wins: the activity adopts
                // the service's instance so the track position and order held by the service are
                // kept. An empty or absent one is replaced by the activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If it's this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Resets the service's retry counter and turns off auto-resume, as
                        // playTrack does before it plays.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Set the service playlist to ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent takes precedence over playing the first track;
                // both flags are cleared so a later reconnect does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // Allow playing to start only once
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);

                    // Allow playing to start only once
                    playFirstOnLoad = false;
                }
            }

            // Redraws the shuffle and repeat icons through getShuffleMode and getRepeatMode, which
            // prefer the saved preferences over playlist or service values.
            updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: loads "audio_cache.dat" and opens this activity's own cache
     * file, gives the service to the adapter so rows can show download state, then starts a sync.
     * The service field must be set before startCacheSync, because the task reads it through the
     * activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio590182_cache.dat");
            // The adapter may not exist yet; refreshList passes the cache service along when it
            // creates one.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With audioCacheService null, the menus, the sync task and the download actions take
            // their no-service paths, such as starting the cache service with an intent.
            cacheBound = false;
            audioCacheService = null;
            adController = null;
        }
    };

    // Blinks currentTimeView while playback is paused
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each call flips visibility; resetBlink stops the controller and forces the
                    // view visible so a pause does not leave the time hidden.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second only while the service reports playing, so a pause
            // or stop ends the loop; updateProgress and the Playing broadcast restart it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, and the time then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title and some details it reads "title
     * (details)", where details joins the artist, album and year that are present with ", "; title
     * "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)", and a bare title
     * gives "Song". With no title the uri is used alone. The text is then placed into
     * R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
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
                // A remote item with title "Song" becomes "Song" followed by a space and the
                // item's uri; local items keep the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before setting a sound. Type and position are stored first
     * because the answer arrives later in onRequestPermissionsResult, which takes the type from
     * the request code and reads the position back. If the system wants a rationale, a confirm
     * dialog comes first and only OK issues the request. With the permission already held, the
     * sound is set at once and the pending pair cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        // Save request info for later (if permission is granted).
        pendingPermissionRequest = type;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both OK and Cancel, so the button is told
                                // apart by which; anything but OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, so
                                        // onRequestPermissionsResult knows which kind of sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio590182.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // PERMISSION_GRANTED
        switch (type) {
            case READ_EXTERNAL_STORAGE_RING:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case READ_EXTERNAL_STORAGE_NOTIFICATION:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case READ_EXTERNAL_STORAGE_ALARM:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared only on the granted path; the request paths above return early and leave the
        // pair for the permission callback to use.
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, subject to maxAge in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver expand the playlist from resources. Callers pass 86400000 (24
     * hours) or 0.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.SylaTia.Audio590182.PlaylistManager.action.LOAD", null, this,
                Audio590182_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590182_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. DownloadResult.empty() is compared by
     * reference, so only that shared instance counts as no data. A non-empty song title appears
     * under the item title after a blank line, and the status block lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult info) {
        String msg;
        if (info != null && info != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            msg = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state first, so a recreation from this point does not fetch again. The
     * dialog work is posted to the handler so it runs on the main thread: the progress dialog is
     * removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in secondaryColor; SHUFFLE keeps the current
     * drawable and uses primaryColor, so the tint alone marks shuffle as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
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
     * Sets the mode on both the local playlist and the service's, shuffling when the mode turns
     * shuffle on. The service's list is reshuffled only when there is no local list or its order
     * differs from the local one. The mode is then drawn, committed to preferences under
     * PLAYLIST_MODE and announced by toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // Example: with a local list just shuffled and a service list already in that same
            // order, the service list is left as it is.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null ? true : !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Saved under PLAYLIST_MODE, which readSavedShuffleMode reads back ahead of any playlist
        // or service value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in secondaryColor; ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted with primaryColor so on and off differ by
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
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
     * Pushes the mode to the service first, then to the local playlist, redraws the icon, saves
     * the mode under REPEAT_MODE and toasts the message when one is given; the options menu passes
     * null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share okListener, so that listener has to switch on which; the cancel listener
     * covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();

        builder.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing or buffering this
     * activity's playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrBuffering) {
        boolean showPause = isPlayingOrBuffering && isPlayingThisPlaylist();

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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or without a file name; otherwise checks for the file in the
     * cache service's directory. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * False for a null path and for the stream that last returned no usable metadata, which lets
     * the track info path skip querying that stream again.
     */
    private boolean isNewBadHtml(String path) {
        // Not the same path that last had bad metadata
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * After the user confirms, opens the system screen that grants WRITE_SETTINGS for this
     * package; onActivityResult then replays the stored type and position. Declining or cancelling
     * drops the pending pair.
     */
    private void requestWriteSettings(int type, int position) {
        // Save request info for later (after permission is granted).
        pendingPermissionRequest = type;
        pendingItemPosition = position;

        // Request permission from user to change settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user for permission to change settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                // The result lands in onActivityResult under WRITE_SETTINGS.
                                startActivityForResult(intent, WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Acts only with a connected service and a loaded list. If the service's list does not
        // match the activity's and is not the loaded playlist either, the method returns and the
        // service keeps its own list.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise looks that item up in the loaded list, first with indexOf
                    // and then by its uri. Example: the service plays a track at index 3 and the
                    // reloaded list holds it at 5, so the loaded list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The chosen index is applied only when valid for the loaded list, so a track
                    // absent from it leaves the loaded list's own index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Save playlist state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Replace service playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created lazily with empty text; the message is set just before showing.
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
     * A color of -1 means take the primary color from the toolbar_theme attribute; with no such
     * theme primaryColor keeps its earlier value, starting at 0xDFFFFFFF. The secondary color
     * starts equal to primary and is replaced by the themed secondary when a toolbar theme exists.
     * Primary then tints play, pause, previous, next and the title and time texts; secondary tints
     * shuffle and repeat.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // Secondary color defaults to primary color
        secondaryColor = primaryColor;

        // Secondary color from the theme defined in toolbar_theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Update player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle icon
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update repeat icon
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for ringtones that the device has telephony, toasting a
     * matching message at the first failure. It then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, whose outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setSoundFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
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
     * Plays one row. The local index is set first, the item is taken from the adapter and must
     * exist there, and the playlist is handed to the service before the play intent carries the
     * index. Nothing plays while the service is not connected. The request goes through
     * startService so the service keeps running beyond this activity's binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        // Make sure item exists
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // Without a live binding, binds again and lets onServiceConnected refresh the
            // controls; with one, refreshes them right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgress();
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; only TYPE_ALARM, TYPE_RINGTONE and
     * TYPE_NOTIFICATION are accepted and any other value throws IllegalArgumentException. Every
     * caller in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Keeps the text in statusText so it survives recreation and so the receivers can tell whether
     * the no_track text is showing.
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
     * Publishes a playlist built from the id, modes and owner class to the playlist manager, then
     * asks it to EXPAND that list from the four resource arrays and save it to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590182.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590182_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio590182/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio590182_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590182_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590182_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590182_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590182_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590182_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with whatever cache service
     * is bound, later calls swap the playlist into the existing adapter. The saved scroll position
     * is restored, then any pending automatic start runs, but only when the service is stopped or
     * paused on a different playlist, so playback already under way is not interrupted. Both
     * auto-play flags are spent after one try.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590182));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                // Allow playing to start only once
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstOnLoad) {
                    return;
                }

                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playThisPlaylist))) {
                    playTrack(0);
                }
            }

            // Allow playing to start only once
            playFirstOnLoad = false;
        }
    }

    /**
     * Shuffle and repeat are stored in a preferences file with a fixed name rather than the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved value exists whenever the preferences open, defaulting to OFF, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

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
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
     * the same holds for the shuffle reader below.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity-private preferences written by saveListPosition, separate from getPrefs,
     * and scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save first item that is completely visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Make sure it's not RecyclerView.NO_POSITION (-1)
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Zeroes the seek bar and the current time text after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gate used throughout: the screen reacts to the service only when the service's playlist is
     * the same playlist as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // API 23+ devices need the WRITE_SETTINGS permission to set a ringtone
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An absent TelephonyManager counts as having a phone; PHONE_TYPE_NONE means no telephony,
     * which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the animation is deferred through
     * startProgressWhenReady, which onCreateOptionsMenu picks up.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also cancels any deferred start, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player area in line with the service, looking the seek bar up again on each call,
     * which restores the reference onStop clears. For this playlist the bar is enabled, and once
     * prepared its maximum is the duration, the title is filled when empty or no_track, both times
     * are set and the once-a-second updater starts if playing. Otherwise the controls reset to
     * 0:00, no_track and play, the blink stops and the rows redraw.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title set by a broadcast is kept; it is filled only when nothing or the
                    // no_track text is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String msg;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        msg = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        msg = "0:00";
                    }
                    setCurrentTimeText(msg);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only for this playlist, while the time text
                // follows the thumb either way; changes made in code arrive with fromUser false
                // and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // If progress was changed by user
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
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
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590182.PlaylistManager.action.SAVE", null, this,
                Audio590182_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590182_playlist.json");
        Audio590182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Acts only when both exist, stopping the blink and forcing the time view visible again.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes: 6 track info, 1 to 3 sounds, 4 share, 11 download and play,
     * 12 download, 13 cancel download, 19 delete download. Nothing is added for an invalid
     * position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            // Set audio item title as the context menu title
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its feature switch.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(READ_EXTERNAL_STORAGE_RING, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(READ_EXTERNAL_STORAGE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(READ_EXTERNAL_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE and the two download
                // entries are offered.
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if ((audioCacheService != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590182_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen the result code is not consulted; canWriteSettings is
     * checked again instead. When granted with a request pending, setSoundWithPermission continues
     * with the storage permission; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Start setting ringtone if permission is granted
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemPosition != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingItemPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start playing
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another playlist or none, previous and next only move the
                // local index and redraw the rows, so the next play starts from there.
                if (isPlayingThisPlaylist()) {
                    // Start playing previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // Set playlist to previous item
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Start playing next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // Set playlist to next item
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: item id is the row, group id the action.
     * Every handled group returns true, even when an absent playlist or item means nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 means the entry is not tied to a row, so it is left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DLG_PROGRESS);
                }
            }
            return true;
        }

        Intent intent;

        switch (groupId) {
            // Sounds need WRITE_SETTINGS first; without it the system screen is requested and the
            // storage check follows from onActivityResult.
            case READ_EXTERNAL_STORAGE_RING:
                if (ringtoneEnabled) {
                    // Check if we have permission from the user
                    if (canWriteSettings()) {
                        setSoundWithPermission(READ_EXTERNAL_STORAGE_RING, id);
                    } else {
                        requestWriteSettings(READ_EXTERNAL_STORAGE_RING, id);
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(READ_EXTERNAL_STORAGE_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(READ_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(READ_EXTERNAL_STORAGE_ALARM, id);
                    } else {
                        requestWriteSettings(READ_EXTERNAL_STORAGE_ALARM, id);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);

                            // Use default message if audio item has no info
                            if (nowPlaying.length() == 0) {
                                // Falls back to the app name when the now-playing text is empty.
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play: wraps a play intent for this track into a PendingIntent that the
            // cache service fires once the file is ready.
            case 11:
                // Cache and play, then reload the playlist
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets a new request code from IdGenerator: with flags
                        // 0 the system hands back an existing PendingIntent for an intent that
                        // differs only in extras, which would keep old extras such as the track
                        // index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Carries the track index, player type 0, playlist id, the manager's
                        // action prefix and the title for AudioService.
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590182_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }

                        // Load the playlist when done caching
                        Intent listIntent = Audio590182_PlaylistManager.createLoadIntent(this, "Audio590182_playlist.json");
                        // A second PendingIntent asks the playlist manager to reload the JSON
                        // playlist once caching is done.
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache audio
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        // Plain download: the same two routes, without autoplay.
                        if (audioCacheService == null) {
                            intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so a menu on another row or another playlist does nothing.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    // For the current track the player seeks to 0 and the cache's stored position
                    // is reset; for other rows only the stored position is reset, which needs a
                    // bound cache service. Rows redraw when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached audio
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views, restores saved state, then obtains the playlist. While the manager is
     * loading, the result arrives later by broadcast. Otherwise an expandable playlist is
     * requested from the manager, and a fixed one is built from the four resource arrays and shown
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only within this process; onStart registers the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590182_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With -1, View.NO_ID, the inflated view keeps the id its own layout gives it.
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons absent from the layout are skipped.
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

        // recyclerView is dereferenced at once and later without checks, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; the
        // playlist load below then passes 0 instead of the 24-hour age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // These keys match the ones written in onSaveInstanceState.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore view state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restores the pending sound request so a permission answer arriving after recreation
            // still knows its row.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemPosition = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            gettingTrackInfo = false;
        }

        // Get intent data, if any
        Intent intent = getIntent();
        // The intent's auto-play track is read only on first creation, so recreation does not
        // start it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With this off, an automatic start on load comes only from autoPlayTrack.
        playFirstOnLoad = false;

        // Wait for playlist from service if playlist is loading
        if (!Audio590182_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the track types and files arrays; the expandable case goes
            // through the manager and shows the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590182_track_types, R.array.Audio590182_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Playlist is expandable, so get it from the playlist manager
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Create a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio590182/playlist_11";
                // Non-expandable: builds the playlist in place from files, titles, descriptions
                // and types, with the saved shuffle and repeat modes, and shows it at once.
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio590182_track_files,
                        R.array.Audio590182_track_titles,
                        R.array.Audio590182_track_descriptions,
                        R.array.Audio590182_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // Show playlist
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On first creation both flags come from the arrays; after recreation they were
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio590182_track_types, R.array.Audio590182_track_files);
            }

            // Show refresh animation if expanding
            if (Audio590182_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady may later pass a title-bar color.
        applyThemeColors(-1);
    }

    /**
     * The framework keeps each managed dialog after creating it; removeDialog discards it so it is
     * rebuilt, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both mark the dialog closed, so the saved state
                                // records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, but
                        // only while a task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with an icon when enabled; refresh stays only when needed,
     * and a deferred refresh animation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to AndromoActivity's three-argument variant with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch and clears the service reference; unbinding is done in onStop.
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
     * Handled items return true; anything else, including items returning false, also goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the scroll position before re-expanding so refreshList can restore it when the
            // new list arrives.
            case R.id.refresh:
                // Save list position
                saveListPosition();

                // Refresh playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // Prefers the service's now-playing text when it has a prepared track, appending a
            // space and the uri for remote items; otherwise uses the local current item through
            // getNowPlayingText. An empty result falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Use default message if audio item has no info
                String text = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor)) : nowPlaying;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }

            // Shuffle items return false after changing the mode, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a later refreshList scrolls back to the same row.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialogs before each showing. For track info, each of the five sections shows only when
     * its text is non-empty. For progress, it starts the fetch for pendingItem: stream metadata
     * for live streams, asset tags for bundled files and stream tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Stream status
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_PROGRESS) {
            // Copied to a final local so the listeners below refer to this item even if
            // pendingItem changes meanwhile.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A stream that last gave no metadata is not queried again; the dialog opens
                    // with empty results, showing title and description only.
                    if (isNewBadHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        MetadataTask metadataTask = new MetadataTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                // Remember the stream that had no usable metadata
                                if ((result == null) || (result == DownloadResult.empty())) {
                                    // An empty or null result marks this stream, so the next
                                    // request for it skips the query.
                                    lastBadHtml = currentItem.uri;
                                }
                                showTrackInfoDialog(currentItem, result);
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfoDialog(currentItem, DownloadResult.empty());
                    return;
                }

                pendingItem = currentItem;
                // For files, tags fill title, artist, album and year; with no tags those stay
                // empty, and an empty tag title falls back to the item title.
                StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
                    @Override
                    public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DLG_PROGRESS);
                        trackInfoTitle = (tags != null) && (tags.title.length() > 0) ? tags.title : currentItem.title;
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = currentItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO);
                    }
                };

                // Bundled files are opened from assets, prefixed with the playlist folder when one
                // is set; folder "music" and uri "a.mp3" give "music/a.mp3".
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    infoTask = assetTask;
                    try {
                        String path = currentItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DLG_PROGRESS);
                                    fillTrackInfo(currentItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DLG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Other tracks are read by StreamInfoTask from their uri.
                StreamInfoTask streamTask = new StreamInfoTask(receiver);
                infoTask = streamTask;
                streamTask.execute(new String[]{currentItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle menu item to match shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entries that match the saved shuffle and repeat modes each
                // time the menu is shown.
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set repeat menu item to match repeat
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(repeatItem);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setSoundWithPermission, and only the first grant
     * result is examined. The pending pair is cleared afterwards on every path, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_RING:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case READ_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case READ_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: an expanded playlist is expanded again, and a saved one
        // is reloaded only when older than 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio590182_PlaylistManager.readStatus(this);

            // If expanded, re-expand the playlist
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // If saved, reload it when it is old
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks a configuration change before delegating.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back: track info state and scroll, the refresh action
     * flags, the title text and the pending sound request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog state
        if (pendingItem != null) {
            // Written only while a fetch is pending, so onCreate reads null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is taken from the live view only while the info dialog is
                // showing.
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

        // Save action bar item state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save text displayed by trackTitleView
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionRequest);
        outState.putInt("PendingRingtoneType", pendingItemPosition);
    }

    /**
     * Binds the playback service with a START intent and player type 0, binds the cache service,
     * registers the four local receivers, then refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load playerType
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a binding still waiting for its connection is not requested
        // twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register and save receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio590182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the controls from whatever service reference remains; the connection callback
        // refreshes them again once bound.
        updateProgress();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager reports itself busy.
        if (playlistExpandable && !Audio590182_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancels the running sync; the task checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            // Unbinds when connected or merely requested, then clears both flags so onStart binds
            // afresh.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregister receivers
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

        // Clear view references
        trackTitleView = null;
        // Dropped so later calls look the views up again, as updateProgress and setTrackTitle do.
        seekBar = null;

        // Stops the animation here because the playlist receiver that would stop it has just been
        // unregistered.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titlebarColor) {
        // A swatch color other than -1 paints the control bar; the title-bar color goes to
        // applyThemeColors, where -1 again means theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titlebarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Handles playlist manager results. A loaded or expanded list replaces the local one, takes
     * the saved shuffle and repeat modes, and reaches the service through applyLoadedPlaylist and
     * the rows through refreshList. An absent saved list triggers expansion, and ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the local playlist is replaced: the service gets the new list
                // only if it is connected and holds no playlist or the same one, so a different
                // playlist in the service is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Saved modes override whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio590182_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Update list
                    refreshList();

                    // Update shuffle and repeat indicators
                    updateShuffleAndRepeat();

                    // Saves the loaded list back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update player
                    updateProgress();

                    // A paused service on this playlist starts the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio590182_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Update list
                    refreshList();

                    // Update shuffle and repeat indicators
                    updateShuffleAndRepeat();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
                return;
            }

            // SAVED needs no handling, so only ERROR is examined; PlaylistStatus.valueOf throws
            // IllegalArgumentException for an unknown status name.
            if (!"com.SylaTia.Audio590182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio590182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Playlist could not be expanded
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
     * Registered in onStart for STATUS_CHANGE, LOADED and ERROR from the cache service and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast((message != null) ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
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
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task each time, since an AsyncTask can execute only once; the activity field must
        // be set before execute because doInBackground reads the playlist and services through it.
        // Plain execute runs tasks one after another on a shared background thread on recent
        // Android versions.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist, so
     * another playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this broadcast is for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf throws for an absent or unknown state name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing shows pause at once, stops blinking and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent extra counts as position 0.
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text means playback has not started and shows no_track; new text while stopped
            // with a title showing blanks the title instead.
            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                else {
                    // Playback not started
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED brings no change here; only ERROR shows its message in the title area.
            if (!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SylaTia.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and both
         * services through it on the background thread.
         */
        Audio590182 activity;

        /**
         * Returns Boolean true when any cache entry changed, so onPostExecute redraws. With a
         * playback service it also corrects playing states; without one it only checks downloaded
         * flags against files.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentList = activity.playlist;
            boolean refresh = false;

            if ((currentList != null) && (activity.audioCacheService != null)) {
                // Storage state is read once per pass, not per item.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (activity.audioService != null) {
                    boolean currentPlaylist = currentList.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem is an empty item unless the service is on this playlist.
                    AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = currentList.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentList.getItem(index);

                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            // If a CacheItem exists
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A cached flag is kept only while storage is readable and the file
                                // exists. A DOWNLOADED entry becomes cached if its file exists,
                                // and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    // Example: an entry flagged downloaded whose file is gone
                                    // loses its flag; an entry in DOWNLOADED state gains the flag
                                    // when its file exists and drops back to NONE when it does
                                    // not.
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when storage is writable,
                                // and never for live streams or items that cannot be cached.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Restart queued item
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !itemIsCurrent)) {
                                    // A PLAYING or STREAMING mark on a row that is no longer the
                                    // current track becomes STOPPED.
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // entry as it is.
                            if (currentPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setState(key, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check each item in the current playlist against the cache
                    int count = currentList.size();

                    // isCancelled is checked before each item, so a cancelled sync stops between
                    // items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = currentList.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    // Entries neither flagged downloaded nor in DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any change, including clearing a flag, asks for a redraw.
                                refresh = true;
                            }
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds.
            Boolean refresh = (Boolean) result;

            // Redraws rows only when the pass changed something and the list still exists.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
