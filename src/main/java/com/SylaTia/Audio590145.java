/*
 * Shows one playlist of audio tracks with on-screen playback controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. The playlist is either
 * built on the spot from resource arrays or loaded and expanded by the Audio590145_PlaylistManager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers the broadcast receivers. onStop saves the playlist,
 * unbinds and unregisters, so the activity only reacts to the services between those two calls.
 * Row taps play a track, and the row context menu sets ringtones (after the write-settings and
 * storage permission steps), shares, shows a track info dialog fed by background lookup tasks, or
 * manages downloads. CacheSyncTask brings the cache entries in line with the files on disk and
 * with the service's playback state.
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
 * Listens to the control buttons through onClick, and to the playlist rows through onItemClick and
 * onCreateItemContextMenu, which the PlaylistAdapter created in refreshList calls with this
 * activity as its listener.
 */
public  class  Audio590145 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentThemeChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Set in onToolbarSwatchReady only when a real swatch (not -1) arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Context-menu group of the ringtone request that is waiting on a permission: 1 for ringtone,
     * 2 for notification, 3 for alarm, -1 for none. It is kept across recreation through the saved
     * state bundle, and reset to -1 once the permission flow ends in any way.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position chosen in the context menu, since onContextItemSelected passes
     * trackPosition here. startSetRingtoneService receives it as its track number. It is -1 when
     * no request is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Obtained in onCreate. It carries every broadcast receiver registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built in onCreate. It decides whether onStop saves the playlist and whether onRestart
     * reloads it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * When set, the first track is played as soon as both the playlist and the audio service are
     * available. Both refreshList and onServiceConnected clear it after that attempt.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;

    /* Stuff for saving the online track info. */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it to the dialog's scroll view.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the track info dialog. showTrackInfo or the saved
     * state writes them, and onPrepareDialog reads them. A null or empty value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up while progress dialog 3 is shown. It is saved as a
     * parcelable, so a recreated activity treats the lookup as still needed.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Cancelling progress dialog 3 cancels it, onDestroy cancels it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags handed from a non-live lookup callback to showTrackInfo, which takes them and clears
     * the field, so each set is used for one dialog only.
     */
    private AudioItem trackInfoTags;
    /**
     * URI of the last live stream whose lookup brought back no result. isNewHtml compares against
     * it so the same stream is not looked up again. It is volatile, and it is kept across
     * recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the user dismisses it with OK or
     * cancels it. onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /* The playlist shown by this activity. */
    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * one Toast.
     */
    private Toast toast = null;
    /**
     * The refresh action item. It is null when the menu has no refresh action or has not been
     * created yet; in that case startRefreshAnimation records the request in progressStartPending
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner that was asked for before the menu existed. onCreateOptionsMenu starts the
     * spinner when this is set. It is also kept in the saved state.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh action. It is set for expandable playlists and
     * kept in the saved state.
     */
    private boolean refreshActionNeeded;

    /**
     * Both colors keep their initial value until applyThemeColors runs, which onCreate does with
     * -1. The control tints and both mode indicators use these two colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * the activity never holds two binds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and the handling of the matching selections.
     * All of them start out true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Last text put in the title line. It is kept even when the view is missing, so
     * onSaveInstanceState can save it. Several places compare it with the no_track string to tell
     * a real title from the placeholder.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference when the connection arrives. It is null before that
     * and after onDestroy, and every use checks it first.
     */
    private AudioService audioService;

    /**
     * The views below are looked up on first use and cached. onStop clears seekBar and
     * trackTitleView so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the blink runnable. Each call shows the time view when this is true, hides it when
     * false, and then flips the value.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted runnables run on the UI thread. showTrackInfo and
     * onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play when the activity is started with an "AutoPlayTrack" extra. It is read only on
     * a fresh start (no saved state) and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the bind to the audio service. On connection it syncs the controls, then either
     * adopts the service's playlist or hands over its own, and then carries out any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist merge, so the controls show the service's current state
            // straight away.
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // The merge needs both sides. If the playlist has not been built or loaded yet,
            // refreshList and the playlist broadcasts do this work later.
            if ((playlist != null) && (audioService != null)) {
                final Playlist newPlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps playing it. The activity adopts that list
                // only when it is the same playlist; a different list is left with the service
                // untouched.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    /* Use the audio service playlist if it is the same list. */
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Adopting the service's instance means the activity and the service share
                        // one Playlist object. After this, index moves, shuffle order and mode
                        // changes made on either side are seen by both. setShuffleMode relies on
                        // this when it checks hasSameOrder.
                        playlist = newPlaylist;
                        // The retry counter is reset and auto-resume is turned off each time the
                        // activity takes over the service's playlist. The same reset happens in
                        // the else branch.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play only starts when it would not interrupt anything: the service must be
                // stopped, or paused on a different playlist. For example, with the service
                // playing track 3 of this same list and autoPlayTrack 5, nothing is played and
                // autoPlayTrack still falls back to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(newPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed last because getShuffleMode and getRepeatMode fall back
            // to the playlist and the service that were just set.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AdController cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Handles the bind to the download cache service. It opens the cache files, gives the service
     * to the adapter and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            /*
             * Set the cache to use the audio cache database file and the audio
             * data from this activity.
             */
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio590145_cache.dat");
            // The adapter may not exist yet. In that case refreshList passes audioCacheService
            // when it creates the adapter.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Checks this playlist's cache entries against the files on disk as soon as the cache
            // is available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The sync task and the context menu test audioCacheService for null, so clearing it
            // here makes them fall back to the no-cache paths.
            cacheServiceBound = false;
            audioCacheService = null;
            cacheBinding = null;
        }
    };

    /* Blinks the current time while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Moves the seek bar and the current time display to the service's position. It posts itself
     * again after 1000 ms only while the service is playing, so it stops by itself after a pause
     * or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio590145.this.seekBar;
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report; the time then
                    // shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each receiver is non-null only while registered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The running cache sync. startCacheSync cancels it and starts a new one, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds a share line of the form title (album, artist, year), leaving out parts that are
     * empty. For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
     * 1999)". A remote track adds a space and its URI. Without a title the URI alone is used, and
     * the result is then put into the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum =    (album != null) && (album.length() > 0);
                final boolean hasArtist =   (artist != null) && (artist.length() > 0);
                final boolean hasYear =     (year != null) && (year.length() > 0);
                trackDescription = title;
                // The brackets are added only when at least one of album, artist and year is
                // present, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackDescription = trackDescription + artist;
                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else if (hasYear) {
                            trackDescription += year;
                        }
                    }
                    trackDescription += ")";
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                final String trackSource = item.uri;
                if ((trackSource != null) && (trackSource.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * requestCode is 1, 2 or 3 for ringtone, notification or alarm, and ringtoneType carries the
     * track position. Both are stored first so the rationale dialog and onRequestPermissionsResult
     * can pick them up. Without the storage permission this only asks for it; with it the
     * SetRingtoneService starts straight away and the pending values are cleared.
     */
    private void checkStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final String permission =   Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int checkSelfResult = ContextCompat.checkSelfPermission(this, permission);
        if (checkSelfResult != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, an explanation dialog comes first. Only its OK
            // button goes on to the system request, and any other outcome drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String promptMessage = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final String[] permissions = new String[]{permission};
                                // Uses the stored field, which still holds the requestCode set at
                                // the top of this method, so the answer reaches
                                // onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Audio590145.this,
                                        permissions, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(promptMessage, clickListener, cancelListener);
            } else {
                final String[] permissions = new String[]{permission};
                // The system prompt's answer comes back in onRequestPermissionsResult, which
                // finishes the request.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            return;
        }
        // Permission already granted: the code picks the sound type, for example code 2 with track
        // position 4 sets track 4 as the notification sound.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the greatest age
     * it accepts. onCreate passes 86400000 ms, which is 24 hours, or 0 when track info has to be
     * restored. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.SylaTia.Audio590145.PlaylistManager.action.LOAD", null, this,
                Audio590145_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590145_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show track info.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so the two are
                    // never on screen together.
                    removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    String shoutcast = "";
                    // A result counts as present when it is not null and not the same object as
                    // DownloadResult.empty(). Only then are the stream's song title and server
                    // figures shown.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        final String icyTitle = result.getSongTitle();
                        trackInfoTitle = item.title;
                        if (icyTitle.length() > 0) {
                            // The stream's current song title goes under the track title, after
                            // two line separators.
                            trackInfoTitle += newline + newline + icyTitle;
                        }
                        // A non-zero serverStatus is shown as online and zero as offline. The
                        // status is followed by lines for current/unique listeners, peak listeners,
                        // max listeners and bitrate, each ending in a line separator except the
                        // last.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the file tags, if any; empty values make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                    // Resetting the scroll makes a newly opened dialog start at the top; only a
                    // restored dialog uses a saved offset.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no result is remembered, so the next request for it
                    // opens the dialog directly instead of running another lookup.
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary color. SHUFFLE keeps the
     * current icon and tints it in the primary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, saves it under
     * PLAYLIST_MODE, and shows the message when one is given. SHUFFLE reshuffles the lists and
     * SEQUENTIAL only changes the mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list is reshuffled on its own only when the activity has no playlist, or
        // when hasSameOrder reports that the two lists differ in order.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // after this call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color, and ALL_TRACKS shows the plain icon in the primary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service and to the activity's playlist. It is stored under REPEAT_MODE
     * so getRepeatMode returns it from now on, and the message is shown when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * False when there is no cache service or no file name; otherwise checks for the file in the
     * cache service's directory. CacheSyncTask calls this for each cached entry.
     */
    private boolean cacheFileExists(final String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * The volatile field is read once into a local, so the comparison works on one value. A null
     * URL counts as not new, so its info is shown without a lookup.
     */
    private boolean isNewHtml(final String trackUrl) {
        final String lastBadHtmlStash = lastBadHtml;
        final boolean isNew = ((trackUrl != null) && (!trackUrl.equals(lastBadHtmlStash)));
        return isNew;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     * The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows either the play button or the pause button, never both. Pause shows only when play is
     * true and the service is working on this activity's playlist, so playback of another list
     * leaves the play button here.
     */
    private void updatePlayPauseButtons(final boolean play) {
        final boolean isPlayingAudio = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingAudio) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the system screen where the user lets this app change system settings, using request
     * code 50. onActivityResult checks the outcome and, on success, continues with
     * checkStoragePermission for the stored request. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final String promptMessage = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(promptMessage, clickListener, cancelListener);
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    // A service busy with a different playlist keeps it, and nothing is handed
                    // over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. For example, if the playing item sits at index 6 of
                    // the new list, index 6 becomes current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new list before the hand-over; this
                // is the state saveListPosition stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(final String message) {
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
     * With -1 the primary color comes from the toolbar theme, if one is set; any other value is
     * used as the primary color. The secondary color is derived from the primary through the
     * toolbar theme, and without a toolbar theme it equals the primary. Playback buttons, title
     * and times take the primary color.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryColor);
        }

        /* Play button icon color. */
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Pause button icon color. */
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Track title color. */
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        /* Current time color. */
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        /* Previous button color. */
        final ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Next button color. */
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Shuffle indicator image color. */
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Repeat indicator image color. */
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Total time color. */
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * trackNumber is the playlist position. The checks run in order: storage mounted, playlist
     * present, valid track, not a live stream, and for a ringtone a phone radio. The first check
     * that fails shows its error and stops. Otherwise SetRingtoneService gets the item, the
     * playlist's folder and the sound type.
     */
    private void startSetRingtoneService(int trackNumber, int ringtoneType) {
        final boolean isExternalStorageMounted = Audio590145.isExternalStorageMounted();
        if (isExternalStorageMounted) {
            AudioItem trackToSet = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    trackToSet = playlist.getItem(trackNumber);
                }
                if (trackToSet != null) {
                    if (trackToSet.type.isLiveStream()) {
                        final String typeLabel = getTypeLabel(ringtoneType);
                        final String errorMessage =
                                getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a device with a phone radio; notification and alarm sounds
                    // do not.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", trackToSet);
                    ringtoneIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeLabel = getTypeLabel(ringtoneType);
            final String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the total time in the UI.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the row at trackPosition. The current index is set on the activity's playlist first,
     * so the list handed to the service already points at that track. The service is then started
     * with its play action and the track index. Nothing happens when the row has no item or the
     * service is not connected.
     */
    private void playTrack(final int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackPosition) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            /* Start playing the audio. */
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text, since it only does so when the view is unknown or shows the placeholder.
            trackTitleView = null;
            // Binding after startService keeps the activity attached to the running service. If a
            // bind is needed, the connection callback refreshes the controls; otherwise they are
            // refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Set the current time in the UI.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelResourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        final String label = getString(labelResourceId);
        return label;
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gives "audio_event", the lower-cased type name with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        final String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String activityTitleForAnalytics = getString(R.string.Audio590145_activity_title);
        return activityTitleForAnalytics;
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
     * Reads the parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentClassNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        final boolean isParentReachable = parentThemeChecker.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Scrolls to the position saveListPosition stored in this activity's own preferences, or to
     * the top when nothing was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current track. onPause calls it, and so does the refresh action
     * before the list is rebuilt.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
     * A named preferences file, apart from the per-activity file used for the list position, that
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        final SharedPreferences appPrefs = getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
        return appPrefs;
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF when nothing is
     * stored, the playlist and service fallbacks apply only when no preferences object is
     * returned. For example, a fresh install gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use, or gives the current playlist to the existing one, then
     * restores the scroll position. If the service is connected as well, it carries out any
     * pending auto-play. Whichever of this method and onServiceConnected runs second does the
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio590145));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean differentPlaylist = !playlist.isSamePlaylist(serviceList);
                // Same rule as on connection: play only when the service is stopped, or paused on
                // another playlist.
                if (audioService.isStopped() || (audioService.isPaused() &&
                        differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean differentPlaylist = !playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() &&
                        differentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences appPrefs = getAppPrefs();
        Playlist.RepeatMode preference = null;
        if (appPrefs != null) {
            final String name = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            preference = Playlist.RepeatMode.valueOf(name);
        }
        return preference;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws if the stored text is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        final SharedPreferences appPrefs = getAppPrefs();
        Playlist.ShuffleMode preference = null;
        if (appPrefs != null) {
            final String name = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            preference = Playlist.ShuffleMode.valueOf(name);
        }
        return preference;
    }

    /**
     * Puts the seek bar back to 0 and the time to "0:00". The seek bar is looked up first, since
     * onStop may have cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist is the same playlist as this activity's, whatever the
     * service's playback state.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean playingList = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playingList;
    }

    /**
     * From Android 6.0 (API 23) changing system settings needs the user's explicit grant; earlier
     * versions are treated as granted.
     */
    private boolean canWriteSettings() {
        final boolean versionOverride = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean hasPermission = true;
        if (versionOverride) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
     * no phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        final boolean hasTelephony =
                (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * MEDIA_MOUNTED is the state in which external storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        final boolean canWrite = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return canWrite;
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(final int trackPosition) {
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id: 6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 19 delete download. onContextItemSelected dispatches on these ids.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int trackPosition) {
        if ((playlist != null) && (playlist.isValidIndex(trackPosition))) {
            final AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry shows only on devices with a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service the state counts as NONE, so the download entries are
                // offered.
                final CacheItem.CacheState cacheState = (audioCacheService != null) ?
                        audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
                } else if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackPosition, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the user granted the setting, the stored request continues with the storage permission;
     * otherwise it is dropped. Every result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as start-service
     * commands. Previous and next go to the service only when it is on this playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                final boolean playingCurrentList = isPlayingThisPlaylist();
                if (playingCurrentList) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                final boolean playingCurrentList = isPlayingThisPlaylist();
                if (playingCurrentList) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a message
                // for the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example, two taps from OFF give ALL_TRACKS.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the row context menu built in onCreateItemContextMenu. The item id is the track
     * position and the group id is the action. An id of -1, or an unknown group, goes to the base
     * class. All other groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int trackPosition = menuItem.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackPosition);
                    if (item != null) {
                        // Storing the item and showing dialog 3 starts the lookup, because
                        // onPrepareDialog for dialog 3 reads trackInfoItem and launches the
                        // matching task.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneMenuEnabled) {
                    // The write-settings grant comes first. With it the flow moves on to the
                    // storage permission, and without it the settings screen is requested. Either
                    // way the code is 1 for ringtone and the second value is the track position.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackPosition);
                    } else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackPosition);
                    } else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackPosition);
                    } else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackPosition);
                        if (item != null) {
                            String trackDescription = buildTrackDescription(item);
                            // The fallback uses the app's name in the listening_to string.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackPosition);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose code and intent match are treated as one, so
                        // distinct codes keep one download's play request from being merged with
                        // another's.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = item.title;
                        final Intent previewAudioIntent = new Intent("com.SylaTia.audio.action.PLAY",
                                null, this, AudioService.class);
                        previewAudioIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackPosition);
                        previewAudioIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            previewAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        previewAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590145_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            previewAudioIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
                        }
                        // Along with the play request goes a PendingIntent that loads this
                        // playlist file through the playlist manager, so the service has a way to
                        // load the playlist again.
                        final Intent loadIntent = Audio590145_PlaylistManager.createLoadIntent(this,
                                "Audio590145_playlist.json");
                        previewAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent audioIntent =
                                PendingIntent.getService(this, requestCode, previewAudioIntent, 0);
                        if (audioIntent != null) {
                            // The bound cache service is called directly. When it is not bound,
                            // the same request is sent as a DOWNLOAD command with the auto-play
                            // intent, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, audioIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", audioIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // A plain download with auto-play off, sent directly to the bound service or as a
                // command when it is not bound.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackPosition);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent streamIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                            streamIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(streamIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }
            // A download can be cancelled only through the bound cache service; without it the
            // selection does nothing.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem item = playlist.getItem(trackPosition);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the row is the current track of the list the service
            // is playing; otherwise the selection does nothing.
            case 16: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Restarts a track from the beginning. The current track of the service's list is
            // sought to 0 and its cached position reset. Any other track only has its cached
            // position reset. The rows are redrawn when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded copy, directly through the bound service or with a DELETE
            // command that starts it.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackPosition);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590145_activity_title);
        /* Inflate the music controls into the layout. */
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it rather than the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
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
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }
        boolean needTrackInfo = false;
        // A restored track info dialog, or a lookup still running, marks the track info as needed;
        // the playlist is then loaded with a maximum age of 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingRingtoneType = bundle.getInt("PendingRingtoneType", -1);
        }
        final Intent startIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity, for example
        // after a rotation, does not start the track again.
        if (startIntent != null && bundle == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the code decides here how to get the playlist. Expandable
        // lists are loaded through the manager, and the result arrives in PlaylistManagerReceiver.
        if (!Audio590145_PlaylistManager.isLoadingOrExpanding(this)) {
            /* Build the playlist now, or load it through the playlist manager. */
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590145_track_types,
                    R.array.Audio590145_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                final long maxAgeMillis = 86400000L;
                loadPlaylist((!showingTrackInfo && !needTrackInfo) ? maxAgeMillis : 0L);
            } else {
                /* Build the playlist now. */
                final String prefKey = "Audio590145" + "/playlist_" + 6;
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = prefKey;
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio590145_track_files, R.array.Audio590145_track_titles,
                        R.array.Audio590145_track_descriptions, R.array.Audio590145_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so the activity only waits for its
            // broadcast. On a fresh start the expandable flag is worked out here, since there is
            // no saved state to restore it from.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590145_track_types,
                        R.array.Audio590145_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio590145_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        /* Save the initial rotation of the device. */
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme's default colors; onToolbarSwatchReady applies them again when a
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the lookup progress dialog. The content of
     * both is set in onPrepareDialog. Closing dialog 2 with OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog. Removing it means the next showDialog(3) creates the dialog
                        // again and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Share is shown as an action icon when it is enabled. The refresh action is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancel any running track info task.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Any item not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt by expansion.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // When the service has a prepared track, the share text is its now-playing text
                // (unless that is the no_track placeholder), followed by the URI for a remote
                // track. Otherwise it is built from the playlist's current track.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                // When nothing else is available, the share text falls back to the app's name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * When the activity is paused, save the list position.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2 each section shows when its text is
     * present and hides when empty. For dialog 3 the matching lookup task is started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                final ScrollView scrollView;
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // created.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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
                        // The scroll is posted because the restored offset can only be applied
                        // after the dialog's content has been laid out.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                // With no item to look up, the progress dialog is removed on a later pass of the
                // handler rather than during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                } else if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        final MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        break;
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                        break;
                    }
                } else {
                    trackInfoItem = item;
                    final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
                            // For a file track, the tags are kept so showTrackInfo can show
                            // artist, album and year.
                            trackInfoTags = tags;
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset tracks are opened inside the playlist's folder when it has
                            // one; for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String audioPath = item.uri;
                            final String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                audioPath = audioFolder + "/" + audioPath;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(audioPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                        break;
                    } else {
                        // Tracks that are not assets are looked up by URI with StreamInfoTask.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        break;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu is
     * about to open. The repeat item defaults to off for any mode not handled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            final SubMenu shuffleModeSubMenu = subItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = shuffleModeSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            final SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from checkStoragePermission, and on a grant the
     * stored track position is used. An empty result array, which a cancelled request gives,
     * counts as a refusal. The pending values are cleared after every result, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When coming back to the activity, expand or reload an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio590145_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
     * Saves the track info state, the refresh flags, the title and the pending permission request,
     * so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent =
                    new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SylaTia.Audio590145.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Save the playlist, unbind from the audio service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean saved = Audio590145_PlaylistManager.isSavingOrExpanding(this);
            if (!saved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only a bind is pending is also covered, so a connection cannot arrive
        // after the activity has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch other than -1 colors the control bar's background. The title swatch is passed on as
     * the primary color, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list to save is put on the manager before the SAVE command is started, so the manager
     * finds it when the command runs.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.SylaTia.Audio590145.PlaylistManager.action.SAVE", null, this,
                Audio590145_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590145_playlist.json");
        Audio590145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stop blinking the current time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a named empty playlist with the current modes, sets it on the manager, and asks the
     * manager to fill it from the four resource arrays and save it afterwards. The spinner runs
     * until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error arrives.
     */
    protected void expandPlaylist() {
        final Intent managerIntent = new Intent("com.SylaTia.Audio590145.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio590145_PlaylistManager.class);
        final String prefKey = "Audio590145" + "/playlist_" + 6;
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = prefKey;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio590145_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590145_track_files);
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590145_track_titles);
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590145_track_descriptions);
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590145_track_types);
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590145_playlist.json");
        managerIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the spinner in the refresh action if the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean isStartPending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isStartPending = false;
        } else {
            isStartPending = true;
        }
        progressStartPending = isStartPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /*
     * Update the seek bar, time displays, title and play/pause buttons for the current track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            /*
             * If there is a current track, refresh the seekbar, time displays
             * and title display.
             */
            if (audioService.isPrepared()) {
                /* Set the seek bar range to the track duration. */
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the title view is unknown, no title is stored,
                // or the placeholder is showing, so a title already set by a broadcast is kept.
                if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                String formattedTotalTime = "0:00";
                if (totalTime != -1) {
                    formattedTotalTime = TimeFormatter.format(totalTime);
                }
                setTotalTime(formattedTotalTime);
                final boolean isPlaying = audioService.isPlaying();
                // Starts the one-second progress updates while playing; progressUpdater keeps
                // rescheduling itself until playback stops.
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only changes made by the user seek the service, and only while it plays this
                    // playlist; progress set by code is ignored here.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            /* Not playing this playlist: reset the controls. */
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Use local broadcasts to watch for completion of playlist load and expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service counts as playing
                // this list when it has no list at all or has the old one.
                final boolean playingList = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio590145_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat modes are applied to the new list, replacing
                    // whatever modes it was loaded with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again, with the modes that were just applied.
                    savePlaylist();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean playingList = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio590145_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Unlike the load path, this one does not save the list, since expandPlaylist
                    // asks the manager to save after expanding.
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.SylaTia.Audio590145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SylaTia.Audio590145.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                // A newly loaded cache is checked against the files on disk for this playlist.
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast((errorMessage != null) ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        // The owner is set before execute because doInBackground reaches the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows already and the progress is
                        // reset to 0.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service blanks a real title, but a title showing the
                        // placeholder is left as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, since they show the playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder. A new text that arrives while
                // the service is stopped and a real title shows blanks the title instead, the same
                // result as the Stopped case.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // A service error message takes the place of the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings each cache entry of the playlist in line with the
     * files on disk, and, when the service is connected, with its playback state. It returns
     * whether any entry changed, so the rows are redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio590145 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyCacheChanged = false;
            final Playlist currentPlaylist = owner.playlist;
            if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();
                if (owner.audioService != null) {
                    // Only a track of the same playlist can be the playing one; for other lists an
                    // empty item stands in for it.
                    final boolean sameList = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentTrack = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = currentPlaylist.size();
                    // The loop checks for cancellation before each track, so startCacheSync and
                    // onStop can end it early.
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
                        final AudioItem item = currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matchTrack = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A cached entry stays cached only while storage is
                                    // readable and its file exists on disk. Otherwise it is
                                    // marked not cached.
                                    if (!(storageReadable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyCacheChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only on writable storage, and only for
                                // cacheable tracks that are not live streams.
                                if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) && !(sameList && matchTrack)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyCacheChanged = true;
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (sameList && matchTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyCacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk check is done: the downloaded flag
                    // and DOWNLOADED state are set from whether the file exists. Entries already
                    // correct are skipped.
                    final int itemCount = currentPlaylist.size();
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
                        final AudioItem item = currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService cacheService = owner.audioCacheService;
            }
            return anyCacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list view still exists.
            final Boolean anyCacheChanged = (Boolean) result;
            if ((!isCancelled()) && anyCacheChanged && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
