/*
 * Drives a music player screen whose tracks come from resource arrays, either built directly in
 * onCreate or loaded, expanded and saved by a separate playlist manager service that answers
 * through local broadcasts. Playback runs in a bound AudioService. The activity hands the service
 * its playlist and starts play, pause, stop, next and previous with intents. It mirrors the
 * service's state in the seek bar, time labels, title and play/pause buttons, using broadcasts and
 * a once-a-second poll. A second bound service keeps a download cache, and a background task
 * reconciles its entries with the files on disk and with the track being played. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the activity's and the
 * service's playlists. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
 * The activity is the click listener for the control buttons. It is also the row-click and
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistView, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio589630 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Every receiver below is registered through this in-process manager, so only broadcasts sent
     * with LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned in onCreate and then read without null checks by playTrack, the service callbacks
     * and the receivers, so it has to exist before onStart binds anything.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, and
     * playTrack nulls trackTitleView, so both are found again later. A null trackTitleView also
     * lets updatePlaybackUi replace the title with the service's text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tints the player controls, and the shuffle and repeat icons while their mode is on.
     * applyThemeColors overwrites this starting value whenever it finds a theme or swatch colour.
     */
    private int trackColor = -536870913;
    /**
     * Tints the shuffle and repeat icons while their mode is off; applyThemeColors derives it from
     * the toolbar theme, falling back to trackColor.
     */
    private int accentColor = -536870913;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A non-null receiver means it is currently registered. onStart registers only the null ones
     * and onStop unregisters and nulls each one, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is set as soon as bindService is
     * called, so onStart does not bind twice and onStop still unbinds a connection that has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Background colour of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * unless the swatch is -1.
     */
    private int swatchColor;
    /**
     * The last title text shown, kept even when the title view is missing. It is saved in the
     * instance state and compared with the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;

    /**
     * Switches for the context-menu entries and the share action. Each is true here; a false value
     * removes the entry and makes its command do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The activity's copy of the list. It may be replaced by the service's object for the same
     * playlist when the service connects, and by the manager's list on load or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * True when the track arrays can be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts playing the next time the service connects or the list view is
     * refreshed, and the flag is then cleared; an autoPlayTrack index takes precedence.
     */
    private boolean pendingAutoPlay;

    /**
     * The refresh action whose action view is expanded while a refresh runs. It is null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a requested refresh animation that could not start because the menu item did not
     * exist yet; onCreateOptionsMenu starts it. It survives recreation through the instance state.
     */
    private boolean progressStartPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog (id 2) is open. The OK button and cancel listener clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These fields fill the track-info dialog. They are written just before showDialog(2) and
     * saved in the instance state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. onPrepareDialog for the progress dialog (id 3) starts
     * the fetch for it. It is saved as a parcelable, and a restored value makes onCreate ask for a
     * fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of a live stream for which no metadata came back. isNewUrl then returns false for that
     * uri, so the next info request shows the item at once instead of querying the stream again.
     */
    volatile String lastFailedUrl;

    private AdController adController;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Toggles the current time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when timeBlinkState is true and hides it when false, then
            // flips the flag, so ticks alternate. stopTimeBlink forces the label back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the current time.
     */
    private boolean timeBlinkState = false;

    /**
     * Filled from AppInfo.getThemeId in onCreate while still -1, then passed to AppInfo.getAppName
     * when share text falls back to the app name.
     */
    int defaultTitleId = -1;

    /**
     * Created with the activity on its main thread, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * At most one sync task is kept. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Sound type awaiting a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is used as the permission request code, so onRequestPermissionsResult can map the
     * answer back. It is saved in the instance state as PendingRequestCode.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track to become a sound, -1 for none. It is saved in the instance
     * state under PendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and the callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever runs first, onServiceConnected or refreshPlaylistView, plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * One toast is created lazily and reused by showToast.
     */
    private Toast toast = null;

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the saved JSON playlist, using the given maximum age in milliseconds,
        // and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
        // handles. onCreate passes 0 when track info is being shown or fetched, otherwise
        // 86400000, that is 24 hours.
        Intent intent = new Intent("com.SylaTia.Audio589630.PlaylistManager.action.LOAD", null, this, Audio589630_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589630_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Set from the binder on connection. It is not cleared by onServiceDisconnected or onStop,
     * only by onDestroy, so null checks alone do not prove the service is bound.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the code
            // below allows for get() returning null.
            audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar, times and title are brought in line with the service before the
            // playlists are compared.
            updatePlaybackUi();
            // The service may already be paused on this playlist from an earlier visit, and no
            // Paused broadcast will come for it, so the blinking starts here.
            if ((audioService != null) && isCurrentPlaylistActive()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Make sure the playing list is the saved one.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given the activity's list. The retry
                // count is reset and auto-resume turned off, so it does not resume anything on its
                // own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // For the same playlist the activity adopts the service's object, so the
                    // current track and order are shared and the adapter shows the service's list.
                    // A different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                }

                // An explicit track from the launching intent wins over pendingAutoPlay. Both are
                // cleared, so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    // If the list was just received, start playing the first song.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Icons are refreshed from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so the stored choice wins over the playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The cache binder is unwrapped the same way as the audio binder, but without a null
            // check, so onServiceConnected expects get() to return the service.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
            cacheBound = true;
            // Both cache files are handed over, loadCache before openCache, before the adapter and
            // the sync task read any cache entry.
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio589630_cache.dat");
            // The adapter gets the service only if it already exists. When refreshPlaylistView
            // creates the adapter later it passes cacheService itself, so either order ends with
            // the adapter holding the service.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // Once the cache is open its entries are checked against the disk and the player
            // state, which may redraw the list.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Clearing cacheService makes the context menu treat every entry as NONE and makes the
            // download commands start the cache service by intent.
            cacheBound = false;
            cacheService = null;
            adController = null;
        }
    };

    private void setSoundAfterPermission(int type, int trackIndex) {
        // The pending pair is stored before any dialog or permission request, because the answer
        // arrives later in a callback that only has these fields to resume from.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // Check for permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation.
            // OK then requests the permission with the pending type as request code. Cancel, the
            // negative button or dismissing the dialog forget the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Without a rationale the permission is requested at once; the type doubles as the
                // request code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Nothing is done now; with permission granted, onRequestPermissionsResult calls
            // setTrackAsSound with the stored index.
            return;
        }

        // We have permission. Do it.
        switch (type) {
            // With permission held the type code selects the RingtoneManager type. For example
            // type 2 at index 5 calls setTrackAsSound(5, TYPE_NOTIFICATION). Any other code does
            // nothing.
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending pair is cleared on every granted path, so a later write-settings result
        // cannot replay this request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The mode is applied to both the activity's list and the service's list, since they can be
     * different objects. The service list is shuffled again only when hasSameOrder says it does
     * not already share the activity's order, so a shared order is not shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list is reshuffled every time SHUFFLE is applied, even when shuffle was
        // already on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The field is copied to a local, so the null check and the later use see the same object.
        AudioService audioService = this.audioService;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Example: when the service holds the activity's own playlist object, hasSameOrder is
            // true after the shuffle above and the service list is not shuffled again. A service
            // list with a different order gets its own shuffle.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads before anything else,
        // so it persists across launches and overrides the playlist's own mode. commit writes
        // synchronously.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and toggle buttons pass a message, so only the toggle buttons
        // show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button id. Dismissing the dialog
        // without a button goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // show means the play button is visible. The pause button replaces it only while the
        // service is playing this activity's playlist; playing another playlist still shows play.
        boolean show = true;

        // If this is not the current playlist, don't show the playing icon.
        if (playing) {
            if (isCurrentPlaylistActive()) {
                show = false;
            }
        }

        // Update the play button.
        if (playButton == null) {
            // The buttons are looked up lazily, so this also works if it runs before onCreate
            // cached them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        // Update the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * This builds the share text for one item. For example, title "Rain", creator "Waves" and
     * collection "Vol 1" give "Rain (Waves, Vol 1)"; with only a collection it becomes "Rain (Vol
     * 1)". When isRemote is true, the URL follows after a space. Without a title, the URL
     * alone is used, or nothing at all.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // A null item gives an empty title, but the result still goes through the listening_to
        // format string.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // A title is decorated with whichever of artist, album and year are non-empty, in that
            // order and separated by commas.
            if ((title != null) && (title.length() > 0)) {
                String creator = audioItem.artist;
                String collection = audioItem.album;
                String productionYear = audioItem.year;

                boolean hasCreator = (creator != null) && (creator.length() > 0);
                boolean hasCollection = (collection != null) && (collection.length() > 0);
                boolean hasProductionYear = (productionYear != null) && (productionYear.length() > 0);

                if (hasCreator || hasCollection || hasProductionYear) {
                    title += " (";
                    if (hasCreator) {
                        title += creator;
                        if (hasCollection) {
                            title += ", " + collection;
                        }
                        if (hasProductionYear) {
                            title += ", " + productionYear;
                        }
                    } else if (hasCollection) {
                        title += collection;
                        if (hasProductionYear) {
                            title += ", " + productionYear;
                        }
                    } else if (hasProductionYear) {
                        title += productionYear;
                    }
                    title += ")";
                }
                // For a remote item the uri is appended after the title. A local item's uri never
                // appears when it has a title.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used when non-empty, and that holds for local
                // items too.
                title = "";
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string resource, so even an empty title
        // yields the resource's fixed text.
        return getString(R.string.listening_to, title);
    }

    private boolean isNewUrl(String url) {
        // A null uri counts as not new. An info request for it therefore skips the metadata task
        // and shows the item at once.
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // The pending pair is stored first, since onActivityResult resumes from these fields after
        // the system settings screen closes.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for granting this app permission to modify
                        // system settings. Its result comes back to onActivityResult with request
                        // code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling forgets the request, so a later settings result
                        // has nothing to resume.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showToast(String message) {
        // Empty and null messages are ignored. Otherwise the single reused toast gets the new text
        // and is shown again.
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

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch colour: the primary colour of the toolbar theme is used. If that
        // theme attribute does not resolve, trackColor keeps its previous value.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                trackColor = swatchColor;
            }
        } else {
            trackColor = swatchColor;
        }

        // accentColor starts equal to trackColor, so if the toolbar theme is missing the "off"
        // icons look the same as the "on" ones.
        accentColor = trackColor;

        // Get the accent color from the toolbar theme.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The theme's secondary colour becomes the accent, with trackColor passed along to
        // getSecondaryColor.
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), trackColor);
        }

        // Update colors in the player controls.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Every control view is optional. Each is looked up and tinted only if the inflated layout
        // contains it, and SRC_IN replaces the icon's colour with the tint.
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
    }

    private String getSoundTypeLabel(int type) {
        // Maps a RingtoneManager type to its label and throws IllegalArgumentException for any
        // other value. setTrackAsSound calls it only with the three types it supports.
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackAsSound(int index, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for a ringtone. The first failure shows a long toast and nothing
        // is started.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type. Its result broadcasts reach SetRingtoneReceiver, which ignores
                    // them.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        // Looked up lazily, so the first call after the layout is inflated caches the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The activity's cursor moves even when the item or service turns out to be missing and
        // nothing starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem nextItem = null;
        // The item is looked up through the adapter, so the index is a row position in the
        // adapter's list.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            nextItem = (AudioItem) playlistAdapter.getItem(index);
        }

        // Playback starts only when the adapter has an item at the index and a service reference
        // exists. Otherwise the call does nothing visible.
        if ((nextItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play intent names the track by index. The service plays from the list it was
            // just given, so the index refers to the activity's list.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the title from
            // the service instead of keeping the old text.
            trackTitleView = null;
            // The service reference may outlive the binding after onStop, so the binding is
            // restored here and the UI updated when the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        // Looked up lazily, like the other time label.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // The runnable re-posts itself every 1000 ms while the service is playing and stops
            // once it is not; updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is given -1 as well and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with the player, off the UI thread. It
     * returns true when any entry changed, and onPostExecute then redraws the list. owner must be
     * set before execute, because doInBackground reads the activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio589630 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true as soon as any entry is changed.
            boolean result = false;
            Playlist list = owner.playlist;
            if ((list != null) && (owner.cacheService != null)) {
                // Storage state is read once per run, so every track in the loop is judged against
                // the same readable and writable state.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (owner.audioService != null) {
                    // With a connected service the playback state is also mirrored into the cache.
                    // The connected branch runs only when the activity's list is the service's
                    // playlist.
                    boolean currentPlaylist = list.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist the comparison is made against AudioItem.empty(), so no
                    // track in this list counts as the playing one.
                    AudioItem playingItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int pos = 0; pos < count; ++pos) {
                        // Cancellation is checked before each track, so onStop or a newer sync
                        // stops the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = list.getItem(pos);
                        if (trackItem == null) {
                            continue;
                        }

                        // Cache entries are keyed by the track's uri.
                        String cacheKey = trackItem.uri;
                        // Used below for two things: to stop a stale PLAYING or STREAMING mark,
                        // and to mirror the live state into the current track's entry.
                        boolean currentTrack = trackItem.isSameAs(playingItem);

                        if (owner.cacheService.contains(cacheKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                boolean cacheFileExists = false;
                                // File existence is checked only while storage is readable.
                                // Otherwise the file counts as missing and the cached flag is
                                // cleared.
                                if (storageReadable) {
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFilePath = new File(owner.cacheService.getDirectory(), cacheItem.fileName);
                                        cacheFileExists = cacheFilePath.exists();
                                    }
                                }

                                // A downloaded flag without its file is cleared. Example: the file
                                // was deleted outside the app, so the row stops offering playback
                                // from the cache.
                                if (!cacheFileExists) {
                                    owner.cacheService.setDownloaded(cacheKey, false);
                                    result = true;
                                }
                            } else {
                                // An entry in DOWNLOADED state without the flag gets the flag when
                                // its file exists, and is reset to NONE otherwise; either way the
                                // list must be redrawn.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (storageReadable) {
                                        if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cacheFilePath = new File(owner.cacheService.getDirectory(), cacheItem.fileName);
                                            cacheFileExists = cacheFilePath.exists();
                                        }
                                    }

                                    if (cacheFileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        owner.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            // cacheItem was fetched before the updates above, so this state is the
                            // one the entry had when the loop reached it.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued cacheable download starts only while storage is writable,
                            // and never for a live stream.
                            if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (trackItem.isCacheable()) {
                                    if (!trackItem.type.isLiveStream()) {
                                        owner.cacheService.download(trackItem.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing from this list is turned into STOPPED.
                                if (!currentPlaylist || !currentTrack) {
                                    owner.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's entry always follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. This runs even when the uri
                        // had no cache entry before.
                        if (currentPlaylist && currentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }

                } else {
                    // Not connected to service.
                    int count = list.size();
                    // Without a service only the file checks run; no play state is changed and no
                    // queued download is started.
                    for (int pos = 0; pos < count; ++pos) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = list.getItem(pos);
                        if (trackItem == null) {
                            continue;
                        }

                        String cacheKey = trackItem.uri;

                        if (owner.cacheService.contains(cacheKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                boolean cacheFileExists = false;
                                if (storageReadable) {
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFilePath = new File(owner.cacheService.getDirectory(), cacheItem.fileName);
                                        cacheFileExists = cacheFilePath.exists();
                                    }
                                }

                                if (!cacheFileExists) {
                                    owner.cacheService.setDownloaded(cacheKey, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (storageReadable) {
                                        if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cacheFilePath = new File(owner.cacheService.getDirectory(), cacheItem.fileName);
                                            cacheFileExists = cacheFilePath.exists();
                                        }
                                    }

                                    if (cacheFileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        owner.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // No cache service to check the playlist against.
            }
            // True only if an entry was changed; a playlist or cache service that is missing
            // yields false.
            return result;
        }

        /**
         * Nothing to undo on cancel, since entries changed before cancellation stay changed.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never redraws. A finished one redraws only when entries changed;
            // this runs on the UI thread, where the adapter may be touched.
            if (!isCancelled()) {
                if ((result) && (owner.recyclerView != null)) {
                    RecyclerView.Adapter playlistAdapter = owner.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void restoreListPosition() {
        // The scroll position lives in the activity's private preferences, separate from the
        // shared file that holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex   = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is completely visible, for example during a fast scroll, and it is
            // saved as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored next to the scroll position,
                    // under the same activity-private preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // False when either side is missing; otherwise Playlist.isSamePlaylist decides whether the
        // service is working on this activity's list.
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    private void expandPlaylist() {
        // The intent uses the application context. The result arrives as PLAYLIST_EXPANDED, or as
        // an ERROR broadcast carrying ERROR_EXPANDING.
        Intent expanderIntent = new Intent("com.SylaTia.Audio589630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589630_PlaylistManager.class);

        // The expander carries the id, source, modes and owner class. Its built playlist is
        // published through the manager's static setCurrentPlaylist before the service starts, so
        // the service picks it up there.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio589630/playlist_43";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio589630_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The manager expands the tracks from these four resource arrays, the same ones onCreate
        // reads directly for a non-expandable list.
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589630_track_files);
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589630_track_titles);
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589630_track_descriptions);
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589630_track_types);
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589630_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist itself.
        expanderIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // This can be reached from broadcasts, so a missing list view makes it a no-op.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use with this activity as its listeners and the current
        // cache service, which may still be null. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589630));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Every refresh scrolls back to the saved first visible row.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !current). A requested track starts
                // when the service is stopped, or paused on another playlist; a service paused on
                // this list is not disturbed. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either request there is nothing to start and the method returns;
                // pendingAutoPlay is already false here.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(0);
                }
            }
            // The request is consumed whether or not playback was started.
            pendingAutoPlay = false;
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or unmounted storage is rejected.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named preferences file, apart from the
        // activity-private preferences used for the scroll position.
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist, the
        // service and the final default are consulted only when getAudioPreferences returns null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the saved value first (OFF when nothing is stored), then
        // the playlist, the service and OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {

            // SEQUENTIAL and any other mode reset the icon and tint it with the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button has and tints it with trackColor
                    // to show the mode is on.
                    imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // The icon shape and tint together show the mode: plain repeat in accent colour for
            // OFF, repeat-one for ONE_TRACK, plain repeat in trackColor for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The last setColorFilter call is the one that stays, so the ALL_TRACKS icon
                    // ends up tinted with trackColor.
                    imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through setRepeatMode, not through its playlist, so this works
        // whichever list the service holds.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads first, so the choice
                // persists and overrides the playlist's own mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startRefreshAnimation() {
        // With no menu item yet the request is only recorded, and onCreateOptionsMenu starts the
        // animation once the item exists.
        boolean delayStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }
        progressStartPending = delayStart;
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared too, so a menu created later does not start a stale
        // animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void updatePlaybackUi() {

        // The seek bar is looked up again on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The full player state is shown only while the service is working on this activity's
            // playlist. Otherwise the controls are reset as idle below.
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when the view was not cached,
                    // nothing was shown yet, or it shows no_track. Other text set by broadcasts,
                    // such as an error message, stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String position = "0:00";
                    int posValue = audioService.getCurrentPosition();
                    // -1 means no position: the bar goes to 0 and the label stays "0:00".
                    if (posValue != -1) {
                        seekBar.setProgress(posValue);
                        position = TimeFormatter.format(posValue);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(position);
                    String total = "0:00";
                    int totalValue = audioService.getDuration();
                    // A duration of -1 leaves the total at "0:00"; the bar maximum above was still
                    // set to the raw duration.
                    if (totalValue != -1) {
                        total = TimeFormatter.format(totalValue);
                    }
                    setTotalTime(total);
                    // The once-a-second poller starts only while playing, and it stops by itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // player is idle
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call. Only moves made by the user are
                // handled: the service seeks only if it is still on this list, and the label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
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
            } else {
                // For another playlist, or without a service, the controls are reset, the title
                // shows no_track, blinking stops, and the list is redrawn to drop playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The manager saves the list it finds through setCurrentPlaylist, so the list is published
        // first and the SAVE intent started after.
        Intent saveIntent = new Intent("com.SylaTia.Audio589630.PlaylistManager.action.SAVE", null, this, Audio589630_PlaylistManager.class);
        saveIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589630_playlist.json");
        // The PLAYLIST_SAVED broadcast that follows is not acted on by PlaylistManagerReceiver.
        Audio589630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the new playlist to the AudioService, keeping the current track if the service is playing the same list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. A service that has no playlist simply
        // receives the new one below.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list already matches the activity's list no index search is
                // needed. Otherwise a service holding a different playlist keeps it, and the
                // method returns before setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as the same
                    // item and then by uri. Example: a track that moved from row 3 to row 5 during
                    // a refresh is found at 5.
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Try to seek out the current audio item in the new list.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newList.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right play
                // or pause mark.
                newList.playerState = audioService.getState();
            }
            // The retry count is reset along with the list. Auto-resume is not changed here,
            // unlike in playTrack and on connection.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void stopTimeBlink() {
        // The label is forced visible after stopping, so playback never resumes with the time left
        // hidden by a blink tick.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) there is no runtime write-settings permission, so writing is assumed
        // possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from requestWriteSettings.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With write access granted the stored request resumes through
                    // setSoundAfterPermission, which may still ask for the storage permission.
                    // Without access the request is dropped.
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        setSoundAfterPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setSoundAfterPermission. A grant sets the stored
        // track at once, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every code, granted or not, including codes handled by
        // the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The decision is delegated to the shared static checker, given the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        // Clicks on views without a known id fall through and do nothing.
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed over before every play, so the play button
                    // always plays this screen's list, even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes from the list's current index, and from index 0 when there
                    // is no list.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list it moves to the previous track itself.
                // Otherwise only the activity's cursor moves, and the list is redrawn to show the
                // new current row.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                // Same split as prev. MANUAL tells the playlist that the user asked to advance.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The button flips between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an icon action; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping its reference lets a
        // refresh requested before the menu existed start its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu along with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                // A prepared service supplies the text: its now-playing text, unless empty or
                // no_track, then the remote uri. Example: "Rain" from a remote stream gives the
                // listening_to text followed by a space and the uri.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // Without a prepared service the activity's current item is described instead,
                    // when one is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // If nothing produced text, the share says the user is listening to the app, named
                // through defaultTitleId.
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultTitleId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // This entry only shows a toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries apply the mode but report false, so the base class also receives
                // the selection.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only when a playlist exists; otherwise the selection is
                // passed on to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so no play is started for them.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position of an existing playlist. Each entry's group
        // id carries the command and its item id the row, and onContextItemSelected reads both
        // back.
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Track info (command 6) is offered only when the row has an item; without one
                    // the header falls back to a generic title.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone requires telephony in addition to its switch, matching the refusal in
                // setTrackAsSound.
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

                // A remote file can be downloaded (and played), its download cancelled while it
                // runs, and the downloaded file deleted.
                if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                    // Without a bound cache service every entry counts as NONE, so the two
                    // download entries are offered.
                    CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                    // A queued or running download can only be cancelled (13), a downloaded file
                    // only deleted (19), and anything else can be downloaded and played (11) or
                    // just downloaded (12).
                    if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if ((cacheService != null) && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    private View trackInfoView;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position and the group id is the command.
        int position = item.getItemId();
        // An item id of -1 carries no row, so the selection goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int command = item.getGroupId();
        switch (command) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only the item is remembered and the progress dialog (id 3) shown.
                        // onPrepareDialog starts the fetch for it, and showTrackInfo or the task
                        // listener replaces the progress dialog with the info dialog.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound command runs only while its switch is on. Write-settings access is
                // needed first, then setSoundAfterPermission checks the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // The listening_to format always yields some text, so this app-name
                            // fallback applies only if that text is empty.
                            if (message.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultTitleId);
                                message = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Android tells PendingIntents apart by request code and intent, so each
                        // one built here takes its request code from IdGenerator.next().
                        final int requestCode = IdGenerator.next();
                        final int intentFlags = 0;
                        // The PLAY intent names the track by position and carries the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that loads the saved playlist JSON. With these the service can set up
                        // the list itself when the cache fires the intent after the download.
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589630_PlaylistManager.getActionPrefix());
                        String trackTitle = audioItem.title;
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Audio589630_PlaylistManager.createLoadIntent(this, "Audio589630_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // A null PendingIntent means playback could not be scheduled, and a toast
                        // reports that the audio service cannot start.
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, intentFlags);
                        if (resultIntent != null) {
                            // A bound cache service gets the download call directly with the play
                            // intent; otherwise the service is started by a DOWNLOAD intent
                            // carrying AUTOPLAY and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, resultIntent);
                            } else {
                                // Need to start the cache service.
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The plain download follows the same split, with AUTOPLAY false and no
                        // play intent.
                        if (cacheService == null) {
                            // Need to start the cache service.
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the command does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Commands 14 and 15 both play the row, like a tap.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause takes effect only when the row is the current track of the list the service is
            // playing; auto-resume is turned off first, so the pause is not undone.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (current && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same rule as pause: only the current track of the active list.
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (current && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Restart on the playing track seeks the service to 0 and also resets the
                    // saved cache position. Any other row only has its saved position reset, which
                    // needs the cache service.
                    if (current && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a position was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deleting works bound or not: the bound service is called directly, otherwise it
                // is started with a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Need to start the cache service.
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void showTrackInfo(AudioItem audioItem, DownloadResult metadata) {
        // The task and the pending item are cleared at once. All dialog work is posted to the UI
        // thread, whichever thread the metadata callback came from.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one for the next request.
                    removeDialog(3);
                    String shoutcast = "";
                    // metadata counts as present only when it is not null and not the shared
                    // DownloadResult.empty() object; the comparison is by identity.
                    if (metadata != null && metadata != DownloadResult.empty()) {

                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is placed under the item title after two line
                        // breaks. Example: item "Radio One" playing "Rain" gives "Radio One", a
                        // blank line, then "Rain".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. The stats lines follow: current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        int statusResourceId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusResourceId) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Stream info never has artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2), because onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that returned no metadata is remembered in lastFailedUrl, so
                    // the next info request for it skips the network.
                    if (audioItem.type.isLiveStream() && (metadata == null || metadata == DownloadResult.empty())) {
                        lastFailedUrl = audioItem.uri;
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            // Managed dialogs are created once by showDialog and then reused, so this only builds
            // the frame and onPrepareDialog fills in the text on every show.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio589630.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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

            // The progress dialog is indeterminate, because the fetch gives no measurable
            // progress.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog. Nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The base class prepares first; only dialogs 2 and 3 are handled here.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View heading;
                    View divider;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below has a heading, a divider and a text view. All three are
                    // shown when the value is non-empty and hidden (GONE) otherwise, so empty
                    // sections take no space. For file tracks the artist section holds the album
                    // artist.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // The album section can include disc and track numbers, as composed by the
                    // file info listener.
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Only live streams fill this section with the online status and listener
                    // counts.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section shows the playlist item's own description.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after the text has
                            // been laid out and can be scrolled that far.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Without a pending item there is nothing to fetch, and the progress dialog is
                // removed in a posted runnable (see the else branch).
                if (pendingTrackItem != null) {
                    AudioItem audioItem = pendingTrackItem;
                    // Live streams are queried for stream metadata; every other item has its tags
                    // read from the asset or the uri.
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        if (isNewUrl(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // The listener keeps its own item through setItem, so the callback
                            // reports on the item it was created for, even if pendingTrackItem
                            // changes.
                            MetadataTask metadataTask = new MetadataTask(new StreamInfoTask.Listener() {
                                AudioItem audioItem;

                                StreamInfoTask.Listener setItem(AudioItem item) {
                                    this.audioItem = item;
                                    return this;
                                }

                                public void onStart() {
                                }

                                @Override
                                public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult downloadResult) {
                                    showTrackInfo(audioItem, downloadResult);
                                }
                            }.setItem(audioItem));
                            // The task is stored so the progress dialog's cancel and onDestroy can
                            // stop it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        } else {
                            // A uri whose metadata already failed, or a null uri, shows the plain
                            // item info without a network request.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        // This listener builds the dialog text from the tags read by the task. It
                        // clears the task and pending item, then does the rest on the UI thread.
                        StreamInfoTask.Listener taskListener = new StreamInfoTask.Listener() {
                            AudioItem audioItem;

                            StreamInfoTask.Listener setItem(AudioItem item) {
                                this.audioItem = item;
                                return this;
                            }

                            public boolean preLoadContentTask() {
                                return true;
                            }

                            @Override
                            public void onStreamInfo(final StreamInfoTask task, final AudioItem audioInfo, final DownloadResult result) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A null audioInfo leaves the title empty, so
                                            // onPrepareDialog shows track_has_no_title, and album,
                                            // artist and year are all blank.
                                            String disc = (audioInfo != null) ? audioInfo.discNumber : null;
                                            String number = (audioInfo != null) ? audioInfo.trackNumber : null;
                                            String album = (audioInfo != null) ? audioInfo.album : null;


                                            StringBuilder sb = new StringBuilder();
                                            String value;
                                            String albumText = "";
                                            if (audioInfo != null) {
                                                // Album text example: album "Blue", disc "2", track
                                                // "7" gives "Blue (2-7)"; without a disc it gives
                                                // "Blue #7"; a disc with no track gives "Blue (2)".
                                                if (disc != null && (disc.length() > 0)) {
                                                    if (album != null && (album.length() > 0)) {
                                                        albumText = album + " (" + disc;
                                                    } else {
                                                        albumText = disc;
                                                    }
                                                } else {
                                                    albumText = (album != null) ? album : "";
                                                }
                                                if (number != null && number.length() > 0) {
                                                    if ((disc != null) && (disc.length() > 0)) {
                                                        albumText += "-" + number + ")";
                                                    } else {
                                                        albumText += " #" + number;
                                                    }
                                                } else if ((disc != null) && (disc.length() > 0)) {
                                                    albumText += ")";
                                                }
                                                // The dialog title joins the tag title, the artist
                                                // and the tag description, each separated by a space
                                                // and two line breaks and each skipped when empty.
                                                value = audioInfo.title;
                                                if ((value != null) && (value.length() > 0)) {
                                                    sb.append(value);
                                                }

                                                value = audioInfo.artist;
                                                if ((value != null) && (value.length() > 0)) {
                                                    if (sb.length() > 0) {
                                                        String lineSeparator = System.getProperty("line.separator");
                                                        sb.append(" ").append(lineSeparator).append(lineSeparator);
                                                    }
                                                    sb.append(value);
                                                }

                                                value = audioInfo.description;
                                                if ((value != null) && (value.length() > 0)) {
                                                    if (sb.length() > 0) {
                                                        String lineSeparator = System.getProperty("line.separator");
                                                        sb.append(" ").append(lineSeparator).append(lineSeparator);
                                                    }
                                                    sb.append(value);
                                                }
                                            }

                                            trackInfoTitle = sb.toString();
                                            trackInfoAlbum = albumText;
                                            // The artist section shows the album artist tag, not
                                            // the track artist, which already appears in the title
                                            // text.
                                            trackInfoArtist = audioInfo != null ? audioInfo.albumArtist : null;
                                            trackInfoYear = audioInfo != null ? audioInfo.year : null;
                                            trackInfoShoutcast = "";
                                            // The description section uses the playlist item's
                                            // description rather than the tag one.
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }.setItem(audioItem);
                        // Bundled assets are read through a file descriptor opened by the
                        // AssetManager; other items are read from their uri by StreamInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask audioTaskLoader = new AssetInfoTask(taskListener);
                            trackInfoTask = audioTaskLoader;

                            try {
                                String mediaPath = audioItem.uri;
                                String rootFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ((rootFolder != null) && (!"".equals(rootFolder))) {
                                    mediaPath = rootFolder + "/" + mediaPath;
                                }

                                AssetFileDescriptor fd = this.getAssets().openFd(mediaPath);
                                audioTaskLoader.execute(fd);

                            } catch (IOException e) {
                                // If the asset cannot be opened the task is dropped and the dialog
                                // still appears, showing only the item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String albumText = "";
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = albumText;
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The task is stored before it runs, so a cancel in the meantime can
                            // stop it.
                            StreamInfoTask audioTaskLoader = new StreamInfoTask(taskListener);
                            trackInfoTask = audioTaskLoader;
                            audioTaskLoader.execute(audioItem.uri);
                        }
                    }
                } else {
                    // The removal is posted instead of done directly, which keeps it out of the
                    // dialog's prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio items in the shuffle submenu are checked from the saved mode each time the
        // menu opens: SEQUENTIAL checks "off" and anything else checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off  : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu starts at "off" and moves to "single" or "all" to match the
                // saved mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad is loaded into
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int iconRgb)
    {
        // A swatch of -1 leaves the controls bar background unchanged.
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(swatchColor);
            }
        }

        // The icon colour tints the controls. -1 makes applyThemeColors use the toolbar theme
        // colour instead.
        applyThemeColors(iconRgb);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Saved values are read in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // The main audio layout holds the stub for the controls, the list and the ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The manager is fetched before onStart, which registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589630_activity_title);

        // The controls are inflated from the stub before the buttons are looked up below; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // assigning a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick in this activity; a button missing from
        // the layout is skipped.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change the list view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress before recreation, to force a fresh playlist
        // load.
        boolean playlistNeedsChecking = false;
        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getThemeId(this);
        }
        // Only a recreated activity restores the dialog, title, refresh and permission state; a
        // fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                playlistNeedsChecking = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The key names differ from the field names; onSaveInstanceState writes them under the
            // same keys.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // Handle being called from the notification bar.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity, for example on
        // rotation, does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the list is off until something sets it again.
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and only the refresh state is restored.
        if (!Audio589630_PlaylistManager.isLoadingOrExpanding(Audio589630.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589630_track_types, R.array.Audio589630_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 when track info is involved, otherwise 86400000 ms, that is
                // 24 hours.
                long maxAge = (showingTrackInfo || playlistNeedsChecking) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays
                // with the saved modes, and shown at once without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio589630/playlist_43";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio589630_track_files, R.array.Audio589630_track_titles, R.array.Audio589630_track_descriptions, R.array.Audio589630_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed from the arrays; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589630_track_types, R.array.Audio589630_track_files);
            }
            // An expansion already running shows the refresh animation until its broadcast stops
            // it.
            if (Audio589630_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back after recreation.
        super.onSaveInstanceState(outState);

        // A pending item is saved only when present; onCreate treats its presence as a signal to
        // reload the playlist.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is open; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so a recreated menu restarts an animation that was pending.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionRequest);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Every pause records the scroll position, so restoreListPosition returns to it.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is retained.
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before delegating, so the flag is already true while the base class retains its
        // object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again, a
        // SAVED status reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio589630_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Connect to the AudioService and register to receive broadcast intents.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped when already bound or still waiting, so repeated starts do not stack
        // connections.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START intent with player type 0 is used only for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way, guarded by its own pair of flags.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, text, position, track and error broadcasts. All of them
        // are ignored unless the service is on this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver takes the load, save, expand and error results of the manager
        // requests sent by this activity.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SylaTia.Audio589630.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The cache receiver redraws the list on every cache broadcast.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Runs before the connection arrives, so it usually shows the idle state;
        // onServiceConnected updates it again.
        updatePlaybackUi();

    }

    /**
     * Disconnect from the AudioService and unregister to receive broadcast intents.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio589630_PlaylistManager.isSavingOrExpanding(Audio589630.this)) {
            savePlaylist();
        }
        // A running sync is cancelled, so it does not touch the activity after it stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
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
        // Cached views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // The refresh animation is stopped, and a pending start cleared, when the screen is no
        // longer visible.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped here rather than in onServiceDisconnected.
        audioService = null;
        // Stops the blink ticks for the destroyed screen.
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * Receives results from SetRingtoneService; both actions are accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound has been set.
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the activity's list and is
     * synced to the service, a missing list triggers an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list or held this
                // screen's previous list.
                boolean restartPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are applied to the loaded list, overriding whatever modes the
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio589630_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service first gets the list with its current track kept, then the view,
                    // icons and saved file are updated.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    // A service that was on the old list, or had none, is handed the new list,
                    // even if syncServicePlaylist returned early.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A service already paused on this list sends no new Paused broadcast, so
                    // blinking starts here.
                    if ((audioService != null) && isCurrentPlaylistActive()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is available it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();

            } else if ("com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that saving was already done by the manager
                // and the playback UI is not refreshed here.
                boolean restartPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio589630_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();

            } else if (!"com.SylaTia.Audio589630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio589630.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED fails the first test. A null
                // STATUS extra is ignored.
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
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
     * Reacts to broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Rows show their track's download state, so every cache broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            final String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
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
     * A running sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Mirrors AudioService broadcasts in the controls while the service plays this activity's
     * playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only handle broadcasts for the current playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                // The player type extra is read but not acted on here.
                String stateString = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for an unknown name and a missing STATE extra throws as
                // well, so every STATE_CHANGED broadcast must carry a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing reruns the full UI update, which restarts the progress poller. The
                    // pause button is shown and blinking stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // While preparing, the title comes from the service, the pause button is
                    // shown, and progress and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // The seek bar is looked up again if needed, because onStop cleared it and a
                    // broadcast can arrive before updatePlaybackUi runs.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the marks of the playing track follow
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It moves the bar and the label only when the
                // seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Non-empty text while the service is stopped, with
                // something other than no_track on screen, blanks the title, as the Stopped state
                // does.
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message, and a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
