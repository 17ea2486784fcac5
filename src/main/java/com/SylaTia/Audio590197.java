/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback by sending intents to a bound audio service, while a bound cache service
 * handles downloads of remote tracks. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them again. Loading, expanding and
 * saving the playlist run in a separate playlist manager service, which passes lists both ways
 * through its static setLoadedPlaylist and getLoadedPlaylist and reports back by broadcast to
 * PlaylistManagerReceiver. Row context menus lead to ringtone setting behind a settings step and a
 * storage permission step, to sharing, to a track info dialog filled by background lookup tasks,
 * and to download actions. A background CacheSyncTask checks the cache records against files on
 * disk and against the playing track, then redraws the list.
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
 * Serves as the click listener for the player buttons and as the adapter's row click and row
 * context menu listener, so the adapter hands row indexes straight to playTrack and
 * onCreateItemContextMenu.
 */
public class Audio590197 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set up in onCreate; its adapter is created by refreshList and is the source of items for
     * playTrack.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position in restoreListPosition and to read the first fully
     * visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and onServiceConnected swaps in the service's own instance when both describe
     * the same playlist, so the two can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null before sending commands.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared when it disconnects; several context menu
     * actions fall back to starting the service with an intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * True once the cache connection callback has run; together with cacheBindRequested it decides
     * whether onStop must unbind.
     */
    private boolean cacheBound;
    /**
     * Set before bindService is called, so a second onStart before the connection arrives does not
     * bind again.
     */
    private boolean cacheBindRequested;
    private AdController cacheListener;
    /**
     * The sync task last started by startCacheSync; a new start cancels it, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the text shown in dialog 2. They are filled by the lookup
     * callbacks, written to the saved state and read back in onCreate, so the dialog shows the
     * same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved under
     * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no data. isChangedHtml compares against it
     * so the same stream is not looked up again, and it survives recreation under the LastBad7Html
     * key.
     */
    volatile String lastHtml;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it; it
     * decides whether onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item, set only when the menu is built with refreshNeeded true, otherwise
     * null; the spinner methods work through it.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private View trackInfoView;

    /**
     * The last text handed to setTrackTitle. It is kept even when no title view exists, is saved
     * across recreation, and is compared with the no_track string to decide whether a newer title
     * may overwrite it.
     */
    private String statusText;

    private static boolean playbackEnabled = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the track arrays say the playlist can be expanded. It decides whether the list is
     * loaded from and saved to the JSON file, and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0, after which it is
     * cleared.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once refreshItem is set.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh option in the options menu; it follows playlistExpandable and survives
     * recreation.
     */
    private boolean refreshNeeded;

    /**
     * Holds -1 until onCreate reads the app theme id; the share fallback passes it to
     * AppInfo.getAppName.
     */
    int colorTheme = -1;
    private Toast toast = null;
    /**
     * Tint for the active controls; applyThemeColors replaces this starting value from the toolbar
     * theme or the palette swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for controls that are off, such as shuffle and repeat when inactive; derived from
     * activeColor in applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * Background colour applied to the player controls when the toolbar swatch arrives.
     */
    private int toolbarColor;

    /**
     * True while the audio connection is established; onServiceDisconnected clears it without
     * dropping audioService.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack do not bind twice while a connection is
     * pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These switches gate both the context menu entries and their handlers in
     * onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // shows the Share option as an action item
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blink tick; the next tick applies it to the time view, so the label
     * alternates between hidden and shown.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; track
     * info results and dialog removals are posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) remembered across the settings screen
     * and the permission prompt; -1 means nothing pending. It is saved in the instance state.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item waiting to become a ringtone or sound; reset to -1 together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once, either on service connection or in refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Binding callbacks for the audio service; on connection it adopts or seeds the service's
     * playlist, then runs any pending automatic start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so later calls go to the
            // service object directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before refreshPlayerUi so the redraw already sees a connected
            // service.
            serviceBound = true;

            refreshPlayerUi();

            // A paused service that plays this list makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }

            // An empty service gets this playlist with retries reset and auto resume off. When the
            // service already holds the same playlist, the activity adopts the service's instance
            // so both share current index and state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // An index from the launching intent wins over playFirstPending, and both are
                // cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are redrawn because the modes may now come from the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connection the cache files are opened, the
     * adapter is given the service, and a sync against disk starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache is prepared before the adapter receives the service and before the sync
            // task reads its records.
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio590197_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService(cacheService);
            // A fresh sync runs now that cache records can be read.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheService sends later download actions down the intent-based path
            // instead.
            cacheBound = false;
            cacheService = null;
            cacheListener = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the elapsed time label and then flips it; since the flag
     * starts false, the first tick hides the label. BlinkController decides the timing, started on
     * pause and stopped by startTitleBlink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing is scheduled once the service is gone, so the chain of reposts ends.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet, shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The runnable reposts itself only while the service reports playing, so pausing
                // or stopping ends the updates until refreshPlayerUi posts it again.
                if (audioService.isPlaying()) {
                    // rerun this runnable after 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. An example with title "Rain", artist "A", no album and year "1999"
     * gives "Rain (A, 1999)". The item URI follows after a space when isRemote() is true.
     * Without a title, the URI alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI, in which case only the
        // listening_to wrapper is returned.
        String artistAlbumYear = "";

        if (item != null) {
            String title = item.title;
            // Without a title the URI stands in for all the text, and no artist, album or year is
            // added.
            if (title == null || title.length() <= 0) {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    artistAlbumYear = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String text = title;
                // The parentheses appear only if at least one of artist, album or year is
                // non-empty; for example album "B" alone gives "Rain (B)", and year "1999" alone
                // gives "Rain (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Artist comes first, then album, then year, each after a comma; with all
                    // three set the text is "Rain (A, B, 1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also carry their link so the receiver of the share can open the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }

                artistAlbumYear = text;
            }
        }

        return getString(R.string.listening_to, artistAlbumYear);
    }

    /**
     * Second step of setting a ringtone, after the system settings check. It records the request,
     * then either acts at once when storage permission is held, shows a rationale dialog, or asks
     * the system. The request code is reused as the permission request code, so
     * onRequestPermissionsResult maps it back to the same sound type.
     */
    private void checkWritePermission(int requestCode, int index) {
        // The pending values are stored first because both the dialog buttons and the permission
        // result read them later.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation is due;
            // otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Declining clears the pending request so a later permission result
                            // cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button clicked
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored code rather than the argument, since the
                                // listener runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio590197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio590197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With permission already granted the ringtone is set at once; codes 1, 2 and 3 map to
            // ringtone, notification and alarm, the same numbers as the context menu groups. Any
            // other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request has been handled synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds unchanged. The answer arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from the track arrays.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.SylaTia.Audio590197.PlaylistManager.action.LOAD", null, this, Audio590197_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590197_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result handler for live stream lookups, also called directly with an empty result when a
     * stream's lookup is skipped. The task fields are cleared at once, while the dialog work is
     * posted to mainHandler so it runs as its own main thread message.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog is shown.
                    removeDialog(3);

                    // A null result, or the very object returned by DownloadResult.empty(), yields
                    // only the item title and no station details.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnd = System.getProperty("line.separator");

                        String title = result.getSongTitle();
                        // A song title is placed under the item title after a blank line; item
                        // "Radio X" with song "Tune" shows "Radio X", an empty line, then "Tune".
                        if (title.length() > 0) {
                            title = item.title + lineEnd + lineEnd + result.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        // A non-zero status is reported as online, zero as offline; the listener
                        // counts and bitrate follow on separate lines.
                        String shoutcastInfo = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd;
                        shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }

                    // Streams have no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the dialog
                    // instead of returning early.
                    showingTrackInfo = true;
                    showDialog(2);

                    // A failed lookup of a live stream is remembered, so that it is not repeated.
                    if (result == null || result == DownloadResult.empty()) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Updates the Shuffle mode icon at the bottom.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Looks the icon up on each call and does nothing when the layout lacks it. SHUFFLE keeps
        // the current drawable and tints it with the active colour; every other mode restores the
        // shuffle drawable with the inactive tint.
        Playlist.ShuffleMode shuffleMode;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleMode = mode;

            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode for the service. Saves the mode to shared preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both the local playlist and the service's playlist, which may be
        // separate objects. Shuffle is performed on the local list first; the service's list is
        // shuffled only when hasSameOrder says its order differs from the local one.
        Playlist.ShuffleMode shuffleMode = mode;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf in loadSavedShuffleMode, so
                // renaming a ShuffleMode constant makes saved values fail to load; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the Repeat mode icon at the bottom.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK gets its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ
        // only in tint.
        Playlist.RepeatMode repeatMode;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatMode = mode;

            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode for the service and the playlist. Saves the mode to shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service learns the mode through its setter while the local list gets its field set,
        // so both agree whichever one plays. The mode is stored as its enum name under
        // REPEAT_MODE.
        Playlist.RepeatMode repeatMode = mode;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The same listener serves both buttons, and callers tell them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; the cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of Play and Pause is visible: Pause only when the service is playing and its
     * playlist is this one. Both buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the sync task in the background; true only with a connected cache service, a
     * non-empty file name, and an existing file under the service's directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * A null link counts as unchanged, so no lookup starts. While lastHtml is null, any non-null
     * link counts as changed.
     */
    private boolean isChangedHtml(String link) {
        return link != null && !link.equals(lastHtml);
    }

    /**
     * First step of setting a ringtone on devices where writing system settings needs the user's
     * consent. The confirm button opens the system screen with request code 50, and
     * onActivityResult then continues to checkWritePermission with the stored request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel button clicked
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast object is created lazily and reused; each call sets its text and shows it again.
     * Null or empty text is ignored.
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
     * Chooses the active colour, the palette swatch when one is given and otherwise the toolbar
     * theme's primary colour, and derives the inactive colour from it. Play, pause, previous, next
     * and the time and title texts get the active colour; shuffle and repeat get the inactive one
     * until their icon updates retint them.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch. If the toolbar theme cannot be resolved either, activeColor keeps
        // its previous value.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        else {
            activeColor = swatchColor;
        }

        // Without a toolbar theme the inactive tint falls back to the active colour.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Any failure ends with a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int i, int type) {
        if (!isStorageMounted()) {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        Playlist list = playlist;

        if (list == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else {
            // An invalid index leaves item null, which ends in the could-not-get-selected-item
            // toast below.
            if (list.isValidIndex(i)) item = list.getItem(i);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String name = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // device is Wifi-only, so cannot set Ringtone
                    Toast.makeText(Audio590197.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", list.folder);
                intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }

            Toast.makeText(Audio590197.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; missing views are skipped quietly.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local current index first, then asks the service to play track i of this playlist.
     * Nothing happens when the adapter has no item for i or the service reference is null.
     */
    private void playTrack(int i) {
        if (playlist != null) playlist.setCurrentIndex(i);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside what the adapter holds yields null
        // and stops the call.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(i) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi treat the title as unset and write
            // the service's now-playing text.
            trackTitleView = null;

            // The service reference can outlive a disconnection, so the connection is rebuilt
            // here; onServiceConnected then redraws the UI, which is why the redraw below is
            // skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Looks the view up once and keeps it; the blink runnable and startTitleBlink use the same
     * cached view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * For example "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and later title
     * comparisons still see the text.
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
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * carrying the name, the saved modes and this class as owner is placed in the manager's static
     * slot first, and the manager is told to save the result, so PLAYLIST_EXPANDED needs no save
     * of its own. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590197.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590197_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio590197/playlist_50";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Playlist list = expander.build();
        Audio590197_PlaylistManager.setLoadedPlaylist(list);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590197_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590197_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590197_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590197_track_types);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590197_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
     * saved scroll position. A pending automatic start runs only when the service is stopped, or
     * paused on a different playlist, so playback in progress is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Audio590197.this,
                    Audio590197.this, playlist, R.layout.audio_list_row_audio590197);

            recyclerView.setAdapter(adapter);
            adapter.setCacheService(cacheService);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a service the pending start stays set and onServiceConnected runs it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The intent's index is used up after this check even when the service was busy
                // and nothing started.
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so playFirstPending need not be cleared.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * A named preferences file for the modes, separate from the activity-private preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF whenever preferences exist, so the stored or default
     * value wins, and the playlist or service value is used only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * Resolved like getRepeatMode: the stored value, defaulting to SEQUENTIAL, comes before the
     * playlist and service values.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same rule as the repeat mode: the stored name must match a ShuffleMode constant.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, with -1 (no row fully visible) stored as 0, along
     * with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * False whenever either side is missing. Otherwise it depends on Playlist.isSamePlaylist, not on
     * whether anything is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playing = audioService.getPlaylist();
            return playlist.isSamePlaylist(playing);
        }

        return false;
    }

    /**
     * Before Android M no separate consent is needed, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Assumes a phone radio unless the TelephonyManager reports PHONE_TYPE_NONE, which marks a
     * Wi-Fi-only device.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in progressRunning so onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again each time because
     * onStop drops it; without one nothing happens. When the service plays another list or none,
     * the bar resets to "no track".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Only a prepared service has a duration and position; until then the bar sits at 0
            // with its old maximum.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view was cached, no
                // title was set, or it still reads no_track, so a custom title such as an error
                // message is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                // An unknown duration of -1 shows as 0:00.
                setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                if (audioService.isPlaying()) {
                    // rerun this runnable after 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // listen to events while the user moves the progress thumb
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any blinking and leaves the time label visible.
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then starts the SAVE action that
     * writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590197.PlaylistManager.action.SAVE", null, this, Audio590197_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590197_playlist.json");
        Audio590197_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track and player state
     * when the service is playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();

            if (playingList != null) {
                Playlist.sync();

                // Both callers have already set the playlist field to newPlaylist. When the
                // service's list does not match it but is the same playlist, the current track is
                // carried over; when it is a different playlist, the method returns and the
                // service keeps what it plays.
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // keep the current track as the current track, if possible
                    int currentTrack = playingList.getCurrentIndex();
                    // The service's own index is kept when the item there is the item being
                    // played. Otherwise the playing item is searched in the new list, first as the
                    // same item and then by URI; for example, service index 3 but playing item
                    // found at 5 gives 5, and no playing item gives -1.
                    if (currentTrack == -1 || !AudioItem.areSame(playingList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem matchingItem = audioService.getCurrentItem();
                        if (matchingItem != null) {
                            currentTrack = newPlaylist.indexOf(matchingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(matchingItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }

                // transfer the player state to the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ends the paused-state blinking and makes sure the elapsed time stays visible; it runs when
     * playback starts, stops, or is absent.
     */
    private void startTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu where each entry's group id names the action and its item id is
     * the row index, which is how onContextItemSelected recovers both. An invalid index gives no
     * entries at all; a null item gets a generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        Playlist list = playlist;
        if (list != null) {
            if (!list.isValidIndex(itemIndex)) return;

            AudioItem item = list.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service the state counts as NONE and isDownloaded is not asked,
                // so both download entries are offered.
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // =========================
    // Overridable Methods
    // =========================

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio590197_activity_title);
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

    /**
     * Determines if the activity represents viewing the details of an item.
     *
     * @return true if the activity represents a detail view; else false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines if the parent activity can be started.
     *
     * @return true if the parent activity is able to be started; else false
     */
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Determines if the activity has a toolbar.
     *
     * @return <code>true</code> if a toolbar is desired; else <code>false</code>
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by requestWriteSettings.
     * If consent was given and a request is still pending, the ringtone flow continues with the
     * storage permission; otherwise the pending request is dropped. Every result then goes on to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        checkWritePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only while it plays this list, and otherwise just move the local
     * current index and redraw so the highlighted row changes without playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands over this playlist and starts its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(this.playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEvent();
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
            // isPlayingThisPlaylist is true only with a non-null service, so audioService can be
            // dereferenced in that branch.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other value
            // becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the playlist index set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean result = true;

        if (id == -1) {
            result = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                // The sound type groups all run the same two steps: the write-settings check, then
                // storage permission, both keyed by the group's code.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }

                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }

                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }

                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);

                            if (item != null) {
                                String text = buildListeningText(item);

                                // Falls back to a message naming the app when the built text is
                                // empty.
                                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Audio590197.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // The lookup is started lazily: showDialog(3) makes onPrepareDialog read
                // pendingItem and launch the matching info task.
                case 6: // track info
                    Playlist list = playlist;
                    if (list != null) {
                        AudioItem item = list.getItem(id);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }

                    break;

                // Queues a download that starts playback when it finishes. The PLAY intent for
                // AudioService carries the index, playlist id, manager action prefix and title,
                // and is wrapped in a PendingIntent the cache service can fire later.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each download uses a fresh request code from IdGenerator.
                            // PendingIntents with equal intents and the same request code are
                            // shared by the system, and extras do not count toward that equality,
                            // so distinct codes keep each download's extras.
                            int notificationId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = item.title;

                            Intent autoPlayIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                            if (playlistCopy != null) {
                                autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio590197_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.SylaTia.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the player reload the saved playlist
                            // when the download completes.
                            Intent loadIntent = Audio590197_PlaylistManager.createLoadIntent(this, "Audio590197_playlist.json");
                            autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent autoPlayContentIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);

                            if (autoPlayContentIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes to it as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoPlayContentIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoPlayContentIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Without a bound cache service the request is sent as a DOWNLOAD
                            // intent with autoplay off.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(item.uri);
                            }
                        }
                    }

                    break;

                case 13: // cancel download
                    // Cancelling needs the bound service; without it the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) cacheService.cancelDownload(item.uri);
                    }

                    break;

                case 14: // play now
                case 15:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause the current track
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service plays; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isThisServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrent = isThisServicePlaylist && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 17: // stop the current track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isThisServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrent = isThisServicePlaylist && playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                // Rewinding the playing track seeks the service to 0 and resets its stored
                // position; for any other track only the stored position in the cache is reset.
                // Rows are redrawn only when something changed.
                case 18: // rewind the track
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isThisServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrent = isThisServicePlaylist && playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setPosition(playlist.getUri(id), 0);
                            listChanged = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(id), 0);
                                listChanged = true;
                            }
                        }

                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Without a bound cache service the deletion goes out as a DELETE
                            // intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.delete(item.uri);
                            }
                        }
                    }

                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return result;
    }

    /**
     * Sets up the screen in this order: toolbar, player controls, button listeners, list, theme,
     * restored state, the launch intent's autoplay index, the playlist, then volume stream, ad and
     * colours. The playlist is built directly when it cannot be expanded, loaded from file when it
     * can, or awaited when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590197_activity_title);

        ViewStub controlSurface = (ViewStub) findViewById(R.id.music_controls);
        if (controlSurface != null) {
            // set the layout resource on the ViewStub and inflate the ViewStub
            // by calling inflate()
            controlSurface.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps the ids it declares itself.
            controlSurface.setInflatedId(View.NO_ID);
            View controlsRoot = controlSurface.inflate();
            if (controlsRoot == null) {
                controlSurface.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = AppInfo.getThemeId(this);
        }

        boolean handlingExtras = false;

        // restore activity state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info lookup must resume, which also forces a fresh
            // playlist load below.
            if (pendingItem != null) {
                handlingExtras = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The pending item index is stored under the PendingRingtoneType key, the same key
            // onSaveInstanceState writes it to.
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // this activity can be started with an intent including the index of a track
        // to play automatically
        Intent intent = getIntent();

        // The autoplay index is read only on a fresh start, so recreation does not restart a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // and only the spinner state is set here.
        if (!Audio590197_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590197_track_types, R.array.Audio590197_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The load accepts a saved file up to 86400000 ms, which is 24 hours; while a
                // dialog or info lookup is being restored the limit is 0.
                long maxAge = (!showingTrackInfo && !handlingExtras) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio590197/playlist_50";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio590197_track_files,
                        R.array.Audio590197_track_titles, R.array.Audio590197_track_descriptions, R.array.Audio590197_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // Non-expandable lists are built synchronously from the resource arrays and listed
                // at once, with no broadcast involved.
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590197_track_types, R.array.Audio590197_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio590197_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // this sets the hardware volume buttons to control the STREAM_MUSIC volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a lookup.
     * removeDialog elsewhere discards them, so the next showDialog builds them again here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // progress while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup and discards the dialog;
                // with no task running the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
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

        // Show the Share option as an action item when is supported
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove the option
            menu.removeItem(R.id.share);
        }

        // The refresh option exists only for expandable playlists; any spinner requested before
        // the menu was built starts now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the delayed ads are loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, drops the service reference and stops the blink timer before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * Options without a branch here, or whose branch leaves result false, fall through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat options need a playlist; without one, result stays false and the base class
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                result = true;

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String text = "";

                // A prepared service's now-playing text is preferred, even if it plays another
                // playlist, with the stream link appended for remote items. Otherwise the local
                // current item is described, and finally the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    String listeningText = buildListeningText(item);
                    text = listeningText;
                }

                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the track info view and hides
     * any section whose text is empty; for 3 it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog was requested through showingTrackInfo and its
            // view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, divider line and text are shown or hidden together.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }

            }
            else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (infoText != null) infoText.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (infoText != null) infoText.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (infoText != null) infoText.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (infoText != null) infoText.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would clamp to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (infoText != null) infoText.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;

            // Without a pending item the progress dialog is removed by a posted message, so the
            // removal runs after showDialog finishes.
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams are looked up only when their URI differs from the last one that
            // returned nothing; a repeat shows the title-only dialog at once.
            if (item.type.isLiveStream()) {
                if (isChangedHtml(item.uri)) {
                    pendingItem = item;

                    StreamInfoTask.Listener completeListener = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    MetadataTask task = new MetadataTask(completeListener);
                    infoTask = task;
                    // The task's listener routes the result through showTrackInfo, which posts the
                    // dialog to the main thread.
                    task.execute(new String[]{ item.uri });
                }
                else {
                    DownloadResult info = DownloadResult.empty();
                    showTrackInfo(item, info);
                }
            }
            else {
                pendingItem = item;

                StreamInfoTask.Listener completeListener = new StreamInfoTask.Listener() {
                    @Override
                    public void onStreamInfo(StreamInfoTask task, AudioItem result, DownloadResult status) {
                        String trackTitle = null;
                        String trackArtist = null;
                        String trackAlbum = null;
                        String trackYear = null;

                        if (result != null) {
                            trackTitle = result.title;
                            trackArtist = result.artist;
                            trackAlbum = result.album;
                            trackYear = result.year;
                        }

                        // Missing tag values fall back: the title to the playlist title, and
                        // artist, album and year to empty strings, which hides their sections.
                        if (trackTitle == null || trackTitle.length() == 0) trackTitle = item.title;
                        trackAlbum = (trackAlbum != null && trackAlbum.length() > 0) ? trackAlbum : "";
                        trackArtist = (trackArtist != null && trackArtist.length() > 0) ? trackArtist : "";
                        trackYear = (trackYear != null && trackYear.length() > 0) ? trackYear : "";

                        trackInfoTitle = trackTitle;
                        trackInfoAlbum = trackAlbum;
                        trackInfoArtist = trackArtist;
                        trackInfoYear = trackYear;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        removeDialog(3);
                        showDialog(2);

                        infoTask = null;
                        pendingItem = null;
                    }
                };

                // Bundled assets are read through a file descriptor; other files are read from
                // their URI by a stream task.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(completeListener);
                    infoTask = task;
                    try {
                        String filePath = item.uri;

                        String thisAudioPath = (playlist != null) ? playlist.folder : null;
                        // The playlist folder prefixes the asset path; folder "music" and URI
                        // "a.mp3" open "music/a.mp3".
                        if (thisAudioPath != null && !"".equals(thisAudioPath)) filePath = thisAudioPath + "/" + filePath;

                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[]{ afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    StreamInfoTask task = new StreamInfoTask(completeListener);
                    infoTask = task;
                    task.execute(new String[]{ item.uri });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, resolved the
     * same way as for the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // OFF is also the default when the switch matches no case.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkWritePermission and set the matching sound for the stored item
     * once permission is granted; a denial does nothing. The pending request is cleared afterwards
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable list, the ad is refreshed, then an EXPANDED status leads to a new
     * expansion and a SAVED status to a reload accepting files up to 24 hours old; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio590197_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog texts, lookup state, spinner and refresh flags, title and pending ringtone
     * request for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingItemIndex);
    }

    /**
     * Binds both services, registers the four local receivers, and redraws the player bar. Every
     * step checks its flag or field first, so a repeated onStart neither binds nor registers
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if connections aren't bound yet
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio590197.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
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

        // Until the connection arrives audioService may be null, in which case the bar shows "no
        // track" and onServiceConnected redraws it later.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds and unregisters everything, and drops cached views so the next
     * onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio590197_PlaylistManager.isSavingOrExpanding(this)) {
            // save the expanded playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also runs for a request whose connection never arrived, and both flags are
        // reset so onStart binds afresh.
        if (this.serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A title bar colour of -1 means none was found, leaving the controls' background unchanged;
     * the swatch then sets the control tints through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int titlebarColor, int swatchColor) {
        if (titlebarColor != -1) {
            this.toolbarColor = titlebarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlist results from the manager service: a loaded or expanded list replaces the
     * local one and is synced to the service, a missing file triggers expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list; a service holding no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590197_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the saved file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back at once, refreshing the saved file.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();   // this will change the seekbar if it is ready

                    // A paused service playing this list resumes the blinking cue after the
                    // redraw.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the manager already saves after expanding, and
                // the spinner stops whether or not a list arrived.
                boolean isPlayingThisPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio590197_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.SylaTia.Audio590197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SylaTia.Audio590197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, LOADED and ERROR actions; STATUS_CHANGE
     * needs no branch of its own because every action ends in a redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();

            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if (cacheTask != null) cacheTask.cancel(true);

        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly from the background thread, so the back
        // reference is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Mirrors the audio service's broadcasts in the player bar. Every broadcast is ignored unless
     * the service plays this playlist, so another screen's playback leaves this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A track being prepared shows its title and the Pause button, while the bar
                    // and elapsed time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // reset the Play, Pause, and SeekBar
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    // Playing does a full redraw, which also sets the duration and restarts the
                    // position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the service is stopped and a real title
                // is showing, the new text is replaced by an empty title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background over the current playlist and adjusts the cache service's records:
     * download flags are checked against files on disk, queued downloads are resumed, and the
     * playing item's state is set. It returns whether any record changed so the list is redrawn
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio590197 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean listUpdated = false;

            // With a connected audio service the sync also updates the playing states; without one
            // it only checks download flags against the files.
            if (list != null && activity.cacheService != null) {
                // A record counts as backed by a file only when StorageState.isReadable() is true
                // and the file exists.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared, so no item here
                    // is marked as playing.
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int lastPosition = list.size();

                    // Cancellation is checked on every item, so startCacheSync or onStop can stop
                    // a long pass early.
                    for (int i = 0; i < lastPosition && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item == null) continue;

                        String contentUri = item.uri;
                        boolean isItemToBePlayed = item.isSameAs(playingItem);

                        if (activity.cacheService.contains(contentUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(contentUri);

                            // A record marked downloaded whose file is gone, or whose storage
                            // cannot be read, loses the mark.
                            if (cacheItem.downloaded) {
                                boolean isRealFile = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isRealFile) {
                                    activity.cacheService.setDownloaded(contentUri, false);
                                    listUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isRealFile = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (isRealFile) {
                                    activity.cacheService.setDownloaded(contentUri, true);
                                }
                                else {
                                    activity.cacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                }

                                listUpdated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading only when storage is writable
                            // and the item is a downloadable non-live file.
                            if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isItemToBePlayed)) {
                                // the file is no longer playing, so set state to STOPPED
                                activity.cacheService.setState(contentUri, CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }

                        // The item being played gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused, even if it has no cache record yet. In any other service
                        // state the item is skipped and counts as no change.
                        if (isPlayingThisPlaylist && isItemToBePlayed) {
                            CacheItem.CacheState playingState;

                            if (activity.audioService.isPlaying()) {
                                playingState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.cacheService.setState(contentUri, playingState);
                            listUpdated = true;
                        }
                    }
                }
                else {
                    int lastPosition = list.size();

                    for (int i = 0; i < lastPosition && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item == null) continue;

                        String contentUri = item.uri;

                        if (activity.cacheService.contains(contentUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(contentUri);

                            // Same reconciliation as the first branch: a file still present means
                            // no change and the item is skipped.
                            if (cacheItem.downloaded) {
                                if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setDownloaded(contentUri, false);
                            }
                            else {
                                // Records neither flagged nor in the DOWNLOADED state are left
                                // alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(contentUri, true);
                                }
                                else {
                                    activity.cacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                }
                            }

                            listUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return listUpdated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background pass returns its flag boxed, and it is unboxed here.
            boolean listUpdated = (boolean) result;

            // A cancelled pass leaves the list alone, since a newer pass or onStop has taken over.
            if (!isCancelled() && listUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
