/*
 * Runs an audio player screen: one Playlist is shown by a PlaylistAdapter in a RecyclerView, and
 * play, seek and download requests go to AudioService and AudioCacheService by direct calls while
 * bound or by service intents otherwise. The playlist is built in onCreate from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio589610_PlaylistManager, which returns it
 * through a static shared slot plus a local broadcast. Services are bound and receivers registered
 * in onStart and released in onStop. Player broadcasts drive the seek bar, title and buttons,
 * CacheSyncTask reconciles cache entries with disk files and playback, and shuffle and repeat
 * modes persist in preferences.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter has to be built with this activity in both roles, as
 * refreshTrackList does.
 */
public class Audio589610 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean sPlayerReady = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3, so onActivityResult can tell the return from that screen apart from other
     * results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Both keys live in the "com.SylaTia.AudioActivity" preferences. Values are stored
     * as enum names and read back with valueOf, so renaming a constant or a key loses the saved
     * choice.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Set from the toolbar swatch only when a colour other than -1 arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitle. Playback updates compare it with the no_track string to decide
     * whether they may overwrite or blank the title, and it is saved across recreation as
     * StatusText.
     */
    private String statusText;

    // MODEL
    private AudioService audioService;
    /**
     * This receiver and the three below are created and registered in onStart only while null,
     * then unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheBindingInProgress, this keeps onStart from binding the cache service
     * twice and tells onStop whether unbindService must be called.
     */
    private boolean cacheBound;
    private boolean cacheBindingInProgress;
    /**
     * Null until cacheConnection connects and again after it disconnects. The download, delete and
     * cache-state paths check it and fall back to sending intents to AudioCacheService, or do
     * nothing, while it is missing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it without a null check, so it has to be set
     * before the first start.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting another, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog and
     * onSaveInstanceState look up its child views and scroll offset through it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is saved from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These track info texts are written by showTrackInfo and read by onPrepareDialog to fill the
     * dialog. They are saved and restored under the TrackInfo keys so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set by the track info context action and consumed
     * by onPrepareDialog for the progress dialog, then cleared by showTrackInfo or a cancel. It is
     * saved as GettingTrackInfo, so a fetch that was running starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags handed over by the non-live listener just before it calls showTrackInfo, which reads
     * and clears them in one step.
     */
    private AudioItem pendingTags;
    /**
     * Uri of the last live stream whose metadata fetch returned no result. isChangedFromLast
     * compares against it, so a repeat request for that stream opens the dialog at once without
     * fetching. It is saved across recreation as LastBad7Html.
     */
    volatile String lastBadHtml;

    // STATE
    private boolean playlistIsExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // UI
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while no menu item existed yet, so
     * onCreateOptionsMenu can start it once the item is created. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true only for expandable
     * playlists, and it is otherwise restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen and cleared by the dialog's OK button or
     * cancel. onPrepareDialog fills the dialog only while it holds, and onCreate passes a max age
     * of 0 to the playlist load while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController cacheState;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and it is later passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * This field and pendingRingtoneType hold one pending 'set as sound' request, with -1 meaning
     * none. This one holds the request code (1 ringtone, 2 notification, 3 alarm), and
     * pendingRingtoneType holds the playlist position of the chosen track. Both outlive the
     * settings screen, the permission dialog and recreation, and the paths that end the flow reset
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, which changes its text and shows it again instead of
     * creating a new toast for each message.
     */
    private Toast toast = null;

    /**
     * Icon tints used until applyThemeColors replaces them. The primary tints the play controls,
     * times and title; the secondary tints the shuffle and repeat indicators while their mode is
     * off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindingInProgress
     * is set with each bindService call and cleared only in onStop. Together they keep onStart and
     * playTrack from binding twice and tell onStop when to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches. Each of the first four gates its context menu entry and its action, and
     * shareActionEnabled decides whether the toolbar share item is shown or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so callbacks from the info tasks reach
     * the UI thread by posting to it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever of onServiceConnected and refreshTrackList first has both a playlist and a service
     * uses it and resets it to -1, so it is acted on once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. It stores the service and then reconciles the service's
     * playlist with this activity's playlist.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service is taken from the binder's reference; the steps below check it for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons first, so the screen matches the service's
            // state before any playlist change.
            Audio589610.this.refreshPlaybackUi();
            // A paused session on this playlist restarts the blinking time that marks a pause.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // There are three cases. If the service holds no tracks, it takes this playlist.
                // If it holds the same playlist, the activity adopts the service's instance, which
                // carries the live position, and gives it to the adapter. If it plays a different
                // list, that list is left alone.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio589610.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (Audio589610.this.playlist.isSamePlaylist(playlist)) {
                    Audio589610.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An auto-play index from the launch intent wins over autoPlayFirst. Both are
                // cleared after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs whether or not a playlist exists, so after binding the indicators match
            // getShuffleMode and getRepeatMode.
            updateModeIndicators();
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Loads the shared cache file, then opens this screen's own cache file, before the
            // adapter gets the service and before any sync starts.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589610_cache.dat");
            // The adapter exists only once a playlist has been shown. If it does not exist yet,
            // refreshTrackList hands it the service when it creates the adapter.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Starts a sync now that cache entries can be checked against the playlist.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The references are dropped, so download and delete actions fall back to service
            // intents and cancel does nothing until the service reconnects.
            cacheBound = false;
            cacheState = null;
            audioCacheService = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time between visible and invisible; the timing comes from
            // BlinkController.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second and moves the seek bar and time. It reposts itself only while
     * the player is playing, so pausing or stopping ends the loop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means no position is known, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track. A track with a title gets any artist, album and year appended
     * in brackets, comma separated; for example title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Without a title, the uri alone is used. A null item, or one with neither
     * title nor uri, passes an empty string to the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";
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
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks get their uri appended after a space, so the shared text carries
                // the stream's address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First step of 'set as sound' once settings may be written. It records the pending request,
     * then runs it at once when external storage write access is already granted, or asks for that
     * access, first through an explanation dialog when the system advises one. The answer arrives
     * in onRequestPermissionsResult under the same code. Example: Alarm on row 5 with access
     * granted calls setAsSound(5, TYPE_ALARM) and clears the pending fields.
     */
    private void saveToFileWithPermission(int requestCode, final int ringtoneType) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String question = getString(R.string.file_save_permission_request);

                // Declining or dismissing the explanation drops the pending request; accepting it
                // requests the permission under the stored code.
                showConfirmDialog(question,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // do nothing
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permission
                                        ActivityCompat.requestPermissions(
                                                Audio589610.this,
                                                new String[]{permission},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                // and quit

            } else {
                // ask for permission
                ActivityCompat.requestPermissions(
                        Audio589610.this,
                        new String[]{permission},
                        requestCode);
                // and quit
            }
        } else {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm; the second
            // argument carries the playlist position.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the allowed age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PLAYLIST_NOT_LOADED leads to an expansion.
     */
    private void loadPlaylistIfStale(long expireMillis) {
        Intent intent = new Intent(
                "com.SylaTia.Audio589610.PlaylistManager.action.LOAD",
                null,
                this,
                Audio589610_PlaylistManager.class);
        intent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589610_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(intent);
    }

    /**
     * Turns a finished info fetch into the track info dialog. The task, pending item and tags are
     * cleared on the calling thread, and the dialog work is posted to the handler so it runs on
     * the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult download) {
        trackInfoTask = null;
        pendingItem = null;
        // The listener sets the tags before it calls this method. They are read and cleared
        // together, so one fetch's tags are not shown for a later track.
        final AudioItem tags = pendingTags;
        pendingTags = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String shoutcastMessage;
                    // With no stream result, the title is the track title alone and the stream
                    // section stays empty, which hides it in the dialog.
                    if (download == null || download == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastMessage = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is appended after a blank line; for example "Radio
                        // X" playing "Tune" gives "Radio X", two line breaks, then "Tune".
                        trackInfoTitle = download.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + download.getSongTitle() : item.title;
                        // Stream section, one entry per line: online when the status is non-zero
                        // and offline otherwise, then current and unique listeners, peak, maximum
                        // and bitrate.
                        shoutcastMessage =
                                getString(download.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, download.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, download.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, download.bitrate)
                        ;
                    }
                    trackInfoShoutcast = shoutcastMessage;

                    // Artist, album and year come from the file's tags, if any; empty ones keep
                    // those rows hidden in the dialog.
                    trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                    trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                    trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio589610.this.showDialog(2);

                    // A live stream that gave no result is remembered, so the next info request
                    // for it skips the fetch.
                    if (item.type.isLiveStream() && (download == null || download == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Shuffle on keeps the primary tint and the current drawable. Sequential, and any other value,
     * set the shuffle icon in the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = primaryIconColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both this activity's playlist and the player's playlist, shuffling
     * each one when shuffle is turned on. It then updates the icon, saves the mode and shows the
     * optional toast. The player's list is shuffled only when hasSameOrder says its order differs
     * from this playlist's, so a list shuffled just above is not reordered a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist.ShuffleMode newShuffleMode = mode;

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !tempPlaylist.hasSameOrder(playlist)) {
                    tempPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newShuffleMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off uses the repeat icon in the secondary tint. One-track uses the repeat-one icon and
     * all-tracks the repeat icon, and both end in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            int color = primaryIconColor;
            switch (repeat) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the player and on this playlist, each only if present, then refreshes the
     * icon, saves the mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when the player is playing this same playlist, and play in every other
     * case. The button views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the relative path names an existing file in
     * its directory. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * False for null. Otherwise true unless the value equals the last live stream uri that gave no
     * metadata.
     */
    private boolean isChangedFromLast(String description) {
        return (description != null && !description.equals(lastBadHtml));
    }

    /**
     * Records the pending request and asks the user to open the system screen that grants this
     * package permission to modify settings. Returning from that screen lands in onActivityResult
     * with REQUEST_WRITE_SETTINGS, which continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String question = getString(R.string.write_settings_permission_request);

        showConfirmDialog(question,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission
                                final String prefix = "package:";
                                // The package: uri scopes the settings screen to this app's
                                // package.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(prefix + "com.SylaTia"));
                                Audio589610.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
        // and quit
    }

    /**
     * Hands a newly loaded or expanded shared playlist to the player while keeping its place. If
     * the player's list matches neither this playlist nor the shared one, the player is left
     * untouched. If it is a different instance of the shared playlist, its playing track is
     * located in the shared list and that index is copied over. The player's state is copied
     * whenever the player had a list. Example: uri U playing at index 4, with the shared list
     * holding U at 2, gives index 2.
     */
    private void backupPlayingPlaylist(Playlist sharedPlaylist) {
        if (audioService == null || sharedPlaylist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.sync();
            // Are the playlists the same?
            if (!audioServicePlaylist.matches(playlist)) {
                // Is this the same playlist read in from disk?
                if (!audioServicePlaylist.isSamePlaylist(sharedPlaylist)) {
                    return;
                }
                int currentIndex = audioServicePlaylist.getCurrentIndex();
                // The player's index is trusted only when it points at the item actually playing.
                // Otherwise the item is searched for in the shared list, first by identity and
                // then by uri, and -1 is used when nothing plays.
                if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        int index = sharedPlaylist.indexOf(item);
                        if (index == -1) {
                            index = sharedPlaylist.indexOfUri(item.uri);
                        }
                        currentIndex = index;
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index that is not valid in the shared list, such as -1, leaves its current
                // index as loaded.
                if (sharedPlaylist.isValidIndex(currentIndex)) {
                    sharedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            sharedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(sharedPlaylist);
        audioService.retryCount = 0;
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
     * Recolours the controls. A value of -1 derives the primary tint from the toolbar theme and
     * keeps the previous tint when no theme is set; any other value becomes the primary tint. The
     * secondary tint is derived from the primary through the toolbar theme, or equals the primary.
     * onCreate calls this with -1, and onToolbarSwatchReady with the swatch colour.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryIconColor = defaultColor;
            }
        } else {
            primaryIconColor = defaultColor;
        }
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary tint; updateShuffleIcon and updateRepeatIcon then
        // switch them according to the mode.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks a 'set as sound' request and hands it to SetRingtoneService. It stops with a long
     * toast when external storage is not mounted, no playlist exists, the position has no item,
     * the track is a live stream, or a ringtone is requested on a device without telephony. The
     * service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int listPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(listPosition) ?
                playlist.getItem(listPosition) : null;

        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Starts a row. It marks the row current in the playlist. Then, only when the adapter has an
     * item there and the player exists, it gives the player this playlist and sends the player's
     * play action with the index. If the player is not bound yet, it binds with the same intent;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int indexInPlaylist) {
        if (playlist != null) {
            playlist.setCurrentIndex(indexInPlaylist);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(indexInPlaylist) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", indexInPlaylist);
            startService(intent);

            // Forgetting the cached title view makes the next setTitle look it up again.
            trackTitleText = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Name of the sound type used in toasts. Any value other than the three RingtoneManager types
     * throws, and the callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Overloads the framework setTitle for String arguments. It writes the music controls' track
     * title instead of the window title and records the text in statusText.
     */
    private void setTitle(String value) {
        statusText = value;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(value);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. First a named
     * shared playlist carrying the saved modes and this class as owner goes into the manager's
     * static slot. Then the EXPAND intent passes the array resource ids and the file name and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and
     * either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.SylaTia.Audio589610.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio589610_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio589610/playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589610_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589610_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589610_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589610_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589610_track_types);
        intent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589610_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. On first use it creates the adapter with this activity as
     * listener and hands it the cache service; otherwise it swaps in the playlist. It then
     * restores the saved scroll row. A pending auto-play starts only when the player is stopped,
     * or paused on a different playlist, so a paused session of this list, or anything playing, is
     * left alone. The pending index is cleared either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589610);
            ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The one preferences file that holds the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because reading defaults to OFF, the playlist and player fallbacks are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = readSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = readSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads the stored name with OFF as the default. valueOf throws IllegalArgumentException when
     * the stored text names no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Reads the stored shuffle name with SEQUENTIAL as the default; an unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            PREF_SHUFFLE_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row under listIndex, or 0 when no row is fully visible. It
     * also saves the playlist's player state name and current index, in this activity's own
     * preferences and not in the shared audio file.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Store current track and playing state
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
     * True only when the player is bound and holds the same playlist as this screen. The controls
     * use it to choose between driving the player and moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as lacking telephony only when the manager reports no phone type; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Don't show ringtone option if we don't have a telephony radio
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as the spinner when the menu item exists. If it does not,
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the controls from the player. Without a player on this playlist, they reset to 0:00
     * and no_track and the list redraws. Otherwise the seek bar is enabled. Once the track is
     * prepared it gets the duration as maximum, the position and times are set, and the one-second
     * updater starts if the player is playing. A new seek listener is installed on each call. The
     * seek bar is looked up every time because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's now-playing text replaces the title only when no title view is
                    // cached, no status exists, or the status is no_track, so an error title or a
                    // blanked title is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int positionMs, boolean fromUser) {
                        // Only a user drag seeks, and only when this playlist is the one playing;
                        // the time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(positionMs);
                                }
                                setCurrentTimeText(TimeFormatter.format(positionMs));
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves this playlist through the manager. The playlist goes into the static shared slot
     * before the SAVE intent is sent, and the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.SylaTia.Audio589610.PlaylistManager.action.SAVE",
                null,
                this,
                Audio589610_PlaylistManager.class);
        intent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589610_playlist.json");
        Audio589610_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blink and forces the time visible, so a pause does not leave it hidden. It does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chooses the action and the item id carries the position: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 19 delete download. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist build no menu. A null item at a valid position keeps the
        // action entries under a generic header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            int groupId = 6;

            menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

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

        // A remote file can be downloaded (and played), its running download cancelled and its
        // downloaded copy deleted.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Without the cache service the state counts as NONE, which offers the download
            // entries.
            CacheItem.CacheState itemState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
            // Queued or running downloads offer cancel, finished ones offer delete, and anything
            // else offers both download choices.
            if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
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
        return getString(R.string.Audio589610_activity_title);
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
        // Parent screens come from the activity_000_classes string array.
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
     * Handles the return from the write-settings screen. With the grant and a pending request, it
     * continues to the storage permission step under the same code and position; without the
     * grant, it drops the request. Other request codes go only to the superclass, which is always
     * called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    // Now that we have permission, save the file
                    saveToFileWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play sends the current playlist with its current index, pause and stop send
     * their actions. Previous and next ask the player, or, when this playlist is not the one
     * playing, only move the playlist cursor and redraw. Shuffle toggles, and repeat cycles
     * through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play needs a bound player; without one the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The player gets this playlist first, so the index refers to it; without a
                // playlist the index is 0.
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            // With another list playing, or none, previous and next only change which row is
            // current and do not start playback.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                // Sequential turns shuffle on and any other mode turns it off, each with a toast
                // naming the new state.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * Context actions, where the group id picks the action and the item id is the row. The three
     * sound actions go straight to the storage step when settings are writable and to the settings
     * screen otherwise. Groups without a case go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 carries no row, so the framework handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share builds the getNowPlayingText string for the chosen row and sends it as
                // plain text through ACTION_SEND. A missing playlist or item shows a toast and
                // sends nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    nowPlaying);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Track info takes two steps: the progress dialog shown here starts the
                        // fetch in onPrepareDialog, and showTrackInfo then replaces it with the
                        // info dialog.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // New request codes keep these pending intents distinct from earlier ones.
                        // Without them, a pending intent whose intent differs only in extras would
                        // be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent names the row, the playlist id, the manager's action
                        // prefix and the title. It also carries a pending intent that runs the
                        // manager's load of the saved playlist file.
                        Intent playIntent = new Intent(
                                "com.SylaTia.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589610_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio589610_PlaylistManager.createLoadIntent(this, "Audio589610_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The autoplay intent goes to the cache service with the download, by
                            // direct call when bound or in a DOWNLOAD intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                boolean autoPlay = true;
                                String fromUri = selectedItem.uri;
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", fromUri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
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
                // Download only: a direct call when the cache service is bound, otherwise a
                // DOWNLOAD intent with autoplay off.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            boolean autoPlay = false;
                            String fromUri = selectedItem.uri;
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", fromUri);
                            intent.putExtra("com.SylaTia.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String deleteUri = selectedItem.uri;
                        audioCacheService.cancelDownload(deleteUri);
                    }
                }
                break;
            // Both groups start the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the player holds. They reset the player's retry count and auto-resume
                // first.
                if (audioService != null && playlist != null) {
                    boolean pausing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (pausing) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean stopping = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (stopping) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track this restarts playback at 0 and resets the stored position. For
            // any other row, only the position is reset, and that needs the cache service. The
            // list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound service or, when the service is unbound, through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            String fromUri = selectedItem.uri;
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", fromUri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen. It inflates the music controls, wires the buttons, prepares the list and
     * restores saved state. It reads the launch auto-play index only on a fresh start, then builds
     * or requests the playlist and applies colours. Restored state has to be read before the
     * playlist step, which uses showingTrackInfo and playlistIsExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589610_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The layout must provide R.id.recycler, which is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending fetch also counts as restoring the track info, which changes the load's
            // max age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Unless the manager is already loading, an expandable playlist loads asynchronously. Any other
        // playlist is built synchronously from the resource arrays with the saved modes.
        if (!Audio589610_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589610_track_types,
                    R.array.Audio589610_track_files);
            // Expandable lists keep the refresh action and ask the manager for the saved file.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms (24 × 60 × 60 × 1000) normally, and 0 while track
                // info is showing or being restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589610/playlist_28";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio589610_track_files,
                        R.array.Audio589610_track_titles,
                        R.array.Audio589610_track_descriptions,
                        R.array.Audio589610_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The playlist built here is shown right away; onServiceConnected hands it to the
                // player once that is bound.
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading. On a fresh start the expandable flags are
            // recomputed, while on recreation they came from saved state; the spinner resumes if
            // an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589610_track_types,
                        R.array.Audio589610_track_files);
            }
            if (Audio589610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. The info dialog is created once and refilled by onPrepareDialog on each
     * show. The progress dialog is removed after use, so each showDialog re-creates and
     * re-prepares it, which starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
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

    /**
     * When enabled, share is pinned as an always-shown action with its icon; otherwise it is
     * removed. Refresh is kept only while needRefreshAction holds, and a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load puts the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any info fetch and stops the blink before teardown. The player reference is dropped
     * here, while unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Menu actions. Refresh saves the scroll row before asking for a new expansion. Share uses the
     * player's now-playing text, plus the uri for remote tracks, when the player is prepared.
     * Otherwise it uses the playlist's current track, and it falls back to the app name. The
     * repeat choices need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row each time the screen is left, so refreshTrackList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise. A missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, so it takes effect
                            // after the new text is laid out.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use MetadataTask unless this uri already failed; in that case the
                // dialog opens at once with an empty result.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        boolean tryIt = isChangedFromLast(item.uri);
                        if (tryIt) {
                            pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult download) {
                                            showTrackInfo(item, download);
                                        }
                                    }
                            );
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Other tracks read tags. Assets go through AssetInfoTask on a descriptor
                        // opened inside the playlist folder, and anything else through
                        // StreamInfoTask on the uri. The listener stores the tags before
                        // showTrackInfo reads them.
                        pendingItem = item;

                        // The empty result is kept for the asset-error path below.
                        final DownloadResult downloaded = DownloadResult.empty();
                        final StreamInfoTask.Listener listener =
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult download) {
                                        pendingTags = tags;
                                        showTrackInfo(item, download);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fromUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder prefixes the asset path; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !("".equals(folder))) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(fromUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, downloaded);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With nothing to fetch, the progress dialog is removed in a later message,
                    // after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio589610.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any other repeat
     * value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3, a first result of granted runs setAsSound with the stored row, and a
     * denial or an empty result does nothing. Other codes go to the superclass. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's saved status decides what happens.
     * EXPANDED expands again, SAVED requests a load with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio589610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match the keys read in onCreate. The description scroll offset is
     * read from the live dialog only while that dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);


        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);


        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    /**
     * Binds both services and registers the four receivers, each only when not already done;
     * onStop undoes all of it. BIND_AUTO_CREATE creates a service that is not yet running. The
     * controls refresh at the end with whatever the player already provides.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound the same way, guarded by its own pair of flags.
        if (!cacheBound && !cacheBindingInProgress) {
            cacheBindingInProgress = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589610.PlaylistManager.broadcast.ERROR");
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


        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the sync, unbinds both services, unregisters the
     * receivers and forgets the cached views, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // Skips the save while the manager reports one in progress.
            if (!Audio589610_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is still pending, since bindService was already called for
        // this connection.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound || cacheBindingInProgress) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingInProgress = false;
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

        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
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
            String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists from the manager. LOADED and EXPANDED replace this screen's playlist with
     * the shared one, reapply the saved modes, sync it with the player and redraw. LOADED also
     * saves it and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the player has no playlist or
                // holds the old one, so the player moves to the new list.
                boolean wasPlayingThisList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist sharedPlaylist = Audio589610_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    backupPlayingPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();

                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the file, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist sharedPlaylist = Audio589610_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    backupPlayingPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no shared playlist was found.
                stopRefreshAnimation();

            } else if ("com.SylaTia.Audio589610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SylaTia.Audio589610.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, read with valueOf.
                String value = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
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
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields, so this reference is set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies player broadcasts to the controls, but only while this playlist is the one playing;
     * broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The state extra carries a PlaybackState name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateName);
                switch (playState) {
                    // Preparing shows the new title and the pause button at 0:00. Stopped resets
                    // the position and buttons and blanks the title unless it already shows
                    // no_track. Playing rebuilds the whole control area, and Paused shows play and
                    // starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    // Position broadcasts move the seek bar and the time directly, between the
                    // updater's one-second ticks.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A text that arrives while the player is stopped
                // blanks the title instead, unless the title already shows no_track.
                String title = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTitle(title);
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // Player errors replace the title with their message.
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that repairs cache entries. Download flags are checked
     * against files on disk, and queued entries are sent to download when storage is writable.
     * With the player bound, PLAYING or STREAMING marks also follow the track actually playing.
     * doInBackground returns whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589610 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread; each loop ends early once
            // the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another list, currentItem is AudioItem.empty(), and
                    // the current-track updates below also require isPlayingThisPlaylist.
                    AudioItem currentItem =
                            isPlayingThisPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentUri = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                // determine whether pinned file can be read and update CacheItem if not.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A download flag whose file is missing, or whose storage is
                                // unreadable, is cleared.
                                if (cacheItem.downloaded) {
                                    boolean pinnedFileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cachedFileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries still QUEUED are sent to download when storage is
                                // writable, except for live sources and items that are not
                                // downloadable.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // current track of this list becomes STOPPED.
                                        if (!isPlayingThisPlaylist || !currentUri) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isPlayingThisPlaylist && currentUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                // determine whether pinned file can be read and update CacheItem if not.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean pinnedFileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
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
