/*
 * Plays a fixed list of audio tracks through a bound AudioService and manages their cached
 * downloads through a bound AudioCacheService. The list is either built at once from resource
 * arrays or loaded or expanded by Audio590453_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist. That playlist is handed to the service
 * and shown by a PlaylistAdapter in the RecyclerView. Both services are bound and four local
 * receivers are registered in onStart, and all are released in onStop; service broadcasts then
 * drive the seek bar, play and pause buttons, title and blinking time. Row context menus set
 * sounds after permission checks, share, show track info dialogs and start or cancel downloads,
 * while CacheSyncTask reconciles cache entries with files on disk and with the player.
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
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener for the PlaylistAdapter rows, so onClick, onItemClick and onCreateItemContextMenu are
 * where user input enters.
 */
public class Audio590453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the playback controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last put in the track title view, even while that view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;
    /**
     * Set when the service connects and dropped in onDestroy; nearly every method checks it for
     * null because playback calls can arrive before the binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flags for the cache service binding: bound is set on connection, pending when bindService
     * has been called, and onStop unbinds when either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    /**
     * Bound cache service, or null before connection and after disconnection; context menu actions
     * fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The only running sync task; startCacheSync cancels the previous one before starting another
     * and onStop cancels it.
     */
    private Audio590453.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text, saved across recreation and applied again after the
     * dialog lays out.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, filled either by fillTrackInfo or by the tag listener in
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog shows; it is saved as
     * GettingTrackInfo so the lookup can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose info lookup gave no result; isNewErrorHtml compares
     * against it so asking again for that stream skips the network lookup and shows the dialog
     * with an empty result.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays hold entries that the playlist manager must expand; the list then
     * arrives by broadcast, is saved in onStop and is reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service exist; the flag is
     * cleared once that point has been reached.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action in the toolbar, kept only when needRefreshAction is set; it is null until the
     * options menu exists, so spinner requests made earlier wait in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onCreate uses it to load the
     * playlist at once instead of accepting a list up to a day old.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after the service connects it may be replaced by the very instance
     * the service plays from so both share index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdController pendingCacheRequest;
    /**
     * Views found lazily by id; onStop clears seekBar and trackTitleView so the next start looks
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeId and it is passed to
     * AppInfo.getAppName for share texts.
     */
    int themeColor = -1;

    /**
     * A sound request waiting for a permission: the type is 1 ringtone, 2 notification or 3 alarm
     * and the index is the playlist position, with -1 meaning none; both are saved across
     * recreation.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences on each start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the one still showing.
     */
    private Toast toast = null;

    /**
     * Start values for the control tints; applyThemeColors replaces them from the toolbar theme or
     * swatch, with accentColor used for the transport controls and iconColor for the shuffle and
     * repeat indicators.
     */
    private int accentColor = -1 ^ (1 << 29);
    private int iconColor = -1 ^ (1 << 29);

    /**
     * Set when the audio service connects and cleared on disconnection or in onStop.
     */
    private boolean serviceBound = false;
    // tracks whether a bindService call is already on its way
    private boolean serviceBindPending = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blink runnable applies to the current time view; it flips on every tick.
     */
    private boolean currentTimeVisible = false;

    /**
     * Created with the activity, so runnables posted to it from task listeners run on the
     * activity's thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    // track index to start as soon as the playlist and the service are ready
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; on connect it decides whether the service keeps its own list or
     * takes ours, and then performs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service instance; the null checks that follow
            // cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the seek bar, times and title now that the service's state can be read.
            refreshPlaybackUi();
            isSeekLoggingOn();

            // A paused session of our playlist makes the current time blink, as it would have done
            // had the activity stayed visible.
            if ((audioService != null) && isOurPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                // A service that already plays a non-empty list with the same identity keeps that
                // instance and the activity adopts it, so both show the same current track; a
                // service with an empty list is given ours; a service playing a different
                // non-empty list is left alone.
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(playerPlaylist))
                    {
                        // adopt the instance the service is already playing from
                        playlist = playerPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isAutoPlayDefault());
                        isAutoPlayDefault();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isAutoPlayDefault());
                }
                isAutoPlayDefault();

                // An AutoPlayTrack index from the launching intent is consumed here or in
                // refreshPlaylistView, whichever first sees both the playlist and the service;
                // here it starts without checking the player state.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Shuffle and repeat icons may depend on the service's modes, which are readable only
            // now.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect the cache files are prepared, the adapter
     * learns of the service and a sync starts.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache is loaded from one file and then opened on this activity's own file, both
            // before the adapter or the sync task read any entry.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio590453_cache.dat");
            if (recyclerView.getAdapter() != null)
            {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Reconciles cache entries with the files on disk and with the player now that the
            // service is available.
            startCacheSync();
            isAutoPlayDefault();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Dropping the reference makes menu actions use startService intents and makes
            // CacheSyncTask skip its work.
            audioCacheService = null;
            pendingCacheRequest = null;
            isAutoPlayDefault();
        }
    };

    // controller for the current time TextView that is used to make it blink while paused
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick applies the stored visibility and flips it: starting from false the
                // first tick hides the time, the second shows it, and so on.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while the service plays; it stops
     * rescheduling itself as soon as playback is not running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the text then shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar's queue only while playing means a pause or
                    // stop ends the loop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekLoggingOn();
            }
        }
    };

    /**
     * Builds the share line for a track: the title with artist, album and year in brackets, then
     * the uri for remote items, or just the uri when the title is empty; for example title Rain,
     * artist A and album B give Rain (A, B), wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Only the details present are joined with commas, so artist A with no album or
                // year gives Rain (A) and a lone album B gives Rain (B).
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space so the receiver of the share
                // can open the stream.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
            else
            {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Even with no item the result is the listening_to text around an empty string, not an
        // empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm sound (3) once storage write
     * permission is held; the pending fields are filled first so a dialog answer or the permission
     * result can finish the request, and cleared when it completes here.
     */
    private void setTrackAsSound(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the permission there are two routes: a rationale dialog that leads to the system
        // request on OK, or the system request at once; either way the result arrives in
        // onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and Cancel share this listener, so the button id tells them
                                // apart; anything but OK drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The pending fields stay set here because onRequestPermissionsResult reads the track
            // index from them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes map to RingtoneManager types; any other code only clears the pending
        // request.
        switch (requestCode)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio590453_PlaylistManager to load the saved playlist file with the given maximum age
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.SylaTia.Audio590453.PlaylistManager.action.LOAD", null, this, Audio590453_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590453_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        // this intent will come back to our Broadcast Receiver
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from a metadata result; a null or empty result
     * leaves only the track title and description.
     */
    private void fillTrackInfo(AudioItem track, DownloadResult result)
    {
        String shoutcast;
        if ((result != null) && (result != DownloadResult.empty()))
        {
            String newline = System.getProperty("line.separator");
            // A current song title is placed below the track title after a blank line, e.g. track
            // Radio and song Tune become Radio, an empty line, then Tune; an empty song title
            // keeps only the track title.
            trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + newline + newline + result.getSongTitle() : track.title;
            // Five lines of stream status: online or offline from a non-zero status, current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Live streams carry no artist, album or year here, so those sections are cleared and
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a live stream lookup: the task and pending item are cleared at once, and the dialog
     * switch is posted to the handler because the listener may be called off the activity's
     * thread.
     */
    private void showTrackInfoDialog(final AudioItem track, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next show creates
                    // it fresh before the info dialog appears.
                    removeDialog(3);
                    fillTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed lookup records the uri so isNewErrorHtml makes the next request for
                    // this stream skip the network.
                    if (result == null || result == DownloadResult.empty())
                    {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the accent colour,
     * SEQUENTIAL and any other mode use the plain shuffle icon in the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be
     * separate objects, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode targetMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = targetMode;
            if (targetMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (audioService != null)
        {
            playerPlaylist = audioService.getPlaylist();
        }
        else
        {
            playerPlaylist = null;
        }
        if (playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = targetMode;
            // When both fields hold the same instance it was shuffled above and hasSameOrder is
            // true, so it is not shuffled twice; a separate service list is shuffled only when its
            // order differs from ours.
            if ((targetMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true))
            {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(targetMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // The enum name is stored under PREFS_SHUFFLE_MODE; getSavedShuffleMode reads it
                // back with valueOf, so renaming constants breaks saved values.
                prefsEditor.putString(PREFS_SHUFFLE_MODE, targetMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the repeat icon in the icon colour, ONE_TRACK
     * the repeat-one icon in the accent colour, ALL_TRACKS the repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode targetMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int color;
            switch (targetMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's list, updates the icon, stores
     * the enum name under PREFS_REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Shows a two-button confirmation; one listener receives both OK and Cancel, and the cancel
     * listener covers the back key and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing our playlist, so playback
     * of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isOurPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // constant switches consulted along the playback flow
    private static boolean isPlaybackLoggingOn()
    {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file of that name inside the
     * cache directory; CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String filePath)
    {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
                new File(audioCacheService.getDirectory(), filePath).exists();
    }

    /**
     * True for any uri other than the last one whose live stream lookup failed; a null uri gives
     * false.
     */
    private boolean isNewErrorHtml(String html)
    {
        return ((html != null) && !(html.equals(lastBadHtml)));
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user to grant WRITE_SETTINGS on the system screen for this package; that screen
     * returns through onActivityResult with request code 50, which resumes the stored sound
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // hands the freshly loaded playlist to the service, carrying over the current track if the content matches
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.sync();
                if (!oldPlaylist.matches(playlist))
                {
                    // A service playing an unrelated list keeps it: the method returns without
                    // handing anything over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current track;
                    // otherwise that track is looked up in the new list by item and then by uri,
                    // so a track moved from position 3 to 5 is found at 5.
                    if ((oldIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null)
                        {
                            oldIndex = newPlaylist.indexOf(oldTrack);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the player's state so rows and saved state show the real
                // playback status.
                newPlaylist.playerState = audioService.getState();
            }
            // Every hand-over of a playlist to the service in this class is paired with retryCount
            // = 0. Keep that pairing when adding new call sites.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows a short toast, ignoring null or empty text.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Constant switch consulted when the seek bar is missing or the service connects.
     */
    private static boolean isSeekLoggingOn()
    {
        return false;
    }

    /**
     * Resolves the accent and icon colours and tints the controls; -1 means the colour comes from
     * the toolbar theme, and without such a theme the accent colour stays as it was.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = toolbarColor;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        // The icon colour starts equal to the accent colour and is replaced by the theme's
        // secondary colour when a toolbar theme exists.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for a track after checks in a fixed order: external storage
     * mounted, playlist present, index valid, not a live stream, and telephony for ringtones; each
     * failure shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone, but notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view on first use and ignores the call when the layout has none.
     */
    private void setTotalTimeText(String timeStamp)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStamp);
        }
    }

    private static boolean isNowPlayingLoggingOn()
    {
        return true;
    }

    /**
     * Makes a row the current track and starts it: the playlist is handed to the service with auto
     * resume off, and the play action carries the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing starts without a service or without an adapter row at that index, although the
        // playlist's current index has already moved.
        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi treat the title as missing and take
            // the new now playing text from the service.
            trackTitleView = null;
            // The play intent doubles as the bind intent so a service that is not bound yet gets
            // connected, and onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeStamp)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStamp);
        }
    }

    /**
     * Constant passed to setAutoResume, so the service is always told not to resume on its own.
     */
    private static boolean isAutoPlayDefault()
    {
        return false;
    }

    /**
     * Gives audio_event, the lower-cased activity type with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; anything other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Stores the title in statusText even when the view is missing, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String title)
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
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the playlist file; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.SylaTia.Audio590453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590453_PlaylistManager.class);
        // The manager receives a playlist shell with the fixed id, current modes and owner class
        // but without tracks added here; the manager fills it from the arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio590453/playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio590453_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590453_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590453_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590453_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590453_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590453_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start spinning the refresh item
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its list,
     * then restores the scroll position and handles any pending auto play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times because it is the context, the item click
            // listener and the context menu listener of the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590453));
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

        // start the requested track once both the playlist and the service are available
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playerHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or when it is paused on a
                // different playlist. A paused session of this playlist is left alone.
                // autoPlayTrack is cleared even when nothing was started, so the request is
                // one-shot.
                if (audioService.isStopped() || (audioService.isPaused() && !playerHasOurPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested index only the play-first flag can start track 0, under the
                // same stopped or paused-elsewhere rule.
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean playerHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerHasOurPlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Modes live in a named preferences file, separate from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference keys for the stored modes; the values are enum names.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Because the saved value falls back to OFF when the key is absent, the playlist and service
     * are consulted only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as getRepeatMode: saved value first, with SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getModePreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getModePreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the stored first visible row, or to row 0 when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int positionToRestore = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(positionToRestore);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, with a playlist, its player state and current
     * track; nothing is written before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
            {
                // nothing is completely visible, default to the first item
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar to 0 and the time text to 0:00, finding the seek bar first if needed.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares playlist identity only, so it also returns true while the service is paused or
     * stopped on our list.
     */
    private boolean isOurPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS must be granted explicitly on Marshmallow and later
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only phone type NONE means the device
     * cannot take ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts blinking the current time, used while our playlist is paused.
     */
    private void startBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Ringtone files need mounted external storage before SetRingtoneService is started.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner, or records the request so onCreateOptionsMenu
     * starts it once the item exists.
     */
    private void startRefreshProgress()
    {
        boolean startLater;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else
        {
            // the menu item is not ready yet
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner and drops any deferred start request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, play and pause buttons, times and title in line with the service; it
     * does nothing when the layout has no seek bar, and the seek bar is looked up every time
     * because onStop clears it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isOurPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now playing text replaces the title only when none is shown or
                    // the title still reads no_track, so a newer broadcast title is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Restarts the one-second progress loop, which stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags act: the service seeks only when it plays our list,
                        // while the time text follows the thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isOurPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service or another list playing, the controls show an idle state: disabled
            // seek bar, play button, 0:00 times, no_track title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write the
     * playlist file; this is how the manager receives the data to save.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.SylaTia.Audio590453.PlaylistManager.action.SAVE", null, this, Audio590453_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590453_playlist.json");
        Audio590453_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the effective modes and redraws both indicator icons.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and forces the time visible, because the blinker may have left it hidden.
     */
    private void resetBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the track
     * position, which onContextItemSelected decodes; actions whose switch is off are left out.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 ringtone needs telephony; groups 2, 3 and 4 are notification sound, alarm
            // sound and share.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
                // Without a bound cache service the state counts as NONE, so download entries are
                // offered.
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                // Group 13 cancels a queued or running download, 19 deletes a downloaded copy, and
                // 11 and 12 download with or without playing afterwards.
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590453_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activities are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the material style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission; when the permission is now held
     * the stored sound request continues through setTrackAsSound, which may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // result of the system screen for granting WRITE_SETTINGS
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    setTrackAsSound(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; play, pause and stop need a connected service and
     * otherwise do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands our list to the service and starts the current index, or index 0
                // without a playlist; the service receives player type 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next are forwarded to the service only while it holds our list;
            // otherwise only the list's current row moves and the rows redraw, without starting
            // playback.
            if (isOurPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isOurPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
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

    /**
     * Decodes the actions built in onCreateItemContextMenu: the item id is the track position and
     * the group id the action; an item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Showing dialog 3 makes onPrepareDialog start the lookup for this pending
                        // track.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    // Setting a sound is gated twice: WRITE_SETTINGS first through
                    // canWriteSettings, then storage write permission inside setTrackAsSound.
                    if (canWriteSettings())
                    {
                        setTrackAsSound(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // With no text the app name fills the share line.
                            String textMessage = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Distinct request codes keep the two PendingIntents apart, since
                        // PendingIntents that differ only in their extras would otherwise share
                        // one identity.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires when the download finishes; it names the playlist, the manager's
                        // action prefix and the title, and carries a further PendingIntent that
                        // starts the manager's load of the saved playlist file.
                        Intent playAudioIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                        playAudioIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio590453_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            playAudioIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio590453_PlaylistManager.createLoadIntent(this, "Audio590453_playlist.json");
                        playAudioIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action with AUTOPLAY true carries the same play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent startAudioCacheDownloadService = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startAudioCacheDownloadService.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                startAudioCacheDownloadService.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                startAudioCacheDownloadService.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startAudioCacheDownloadService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Download only: same routes as group 11, with AUTOPLAY false and no play
                        // intent.
                        if (audioCacheService == null)
                        {
                            Intent startAudioCacheDownloadService = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startAudioCacheDownloadService.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startAudioCacheDownloadService.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(startAudioCacheDownloadService);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // abort download
                // Cancelling needs a bound cache service; without one the request is ignored.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 start the chosen row as a click on it would.
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause current track
                // Pause and stop act only when the row is the current track of our playlist in the
                // service.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // rewind and reset the kept position
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    // Seeks to 0 only for the current track of our playlist. Otherwise just the
                    // kept position is reset, and only with a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent startAudioCacheDeleteService = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startAudioCacheDeleteService.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(startAudioCacheDeleteService);
                        }
                        else
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, even when its checks let nothing happen.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist at once
     * or asks the manager for it, and finally applies volume stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590453_activity_title);

        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null)
        {
            v.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated controls keep the id from their own
            // layout instead of taking the stub's.
            v.setInflatedId(-1);
            if (v.inflate() == null)
            {
                v.setVisibility(View.GONE);
            }
        }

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

        // The list has a fixed size and a vertical LinearLayoutManager that saveListPosition and
        // restoreListPosition use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getThemeId(this);
        }

        boolean previousShowingTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote, under the same keys.
            previousShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = previousShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info lookup in progress counts as showing track info, so the playlist load below
            // runs without accepting an older file.
            if (pendingTrackItem != null)
            {
                previousShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        else
        {
            previousShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto play index is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is idle the list is either loaded through it, when the arrays need
        // expanding, or built here straight from the arrays and shown at once.
        if (!Audio590453_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590453_track_types, R.array.Audio590453_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // refresh at most once a day, or immediately when the track info is being shown
                loadPlaylistIfStale(!showingTrackInfo && !previousShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio590453/playlist_33";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio590453_track_files,
                        R.array.Audio590453_track_titles, R.array.Audio590453_track_descriptions,
                        R.array.Audio590453_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the list; a fresh start only
            // works out the refresh flags, and a running expansion shows the spinner.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio590453_track_types,
                        R.array.Audio590453_track_files);
            }
            if (Audio590453_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream while the activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 resolves colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress shown while info
     * is fetched. Managed dialogs are recreated by the activity after a configuration change,
     * which calls onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // progress while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup, forgets the track and
                        // removes the dialog so the next request builds it fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu: share is always shown as an action or removed, and the refresh
     * action stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the refresh item is
            // known.
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup, drops the service reference and stops the blinker so its runnable
     * no longer touches the view.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu; shuffle items return false so the superclass also sees them, and
     * the result is true when either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Going to the current track always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the list so the row can be
                // scrolled to again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they count as unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a prepared service the share text uses its now playing text, unless that
                // reads no_track, plus the uri for remote items; otherwise it uses the playlist's
                // current item.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // fall back to the app name
                String textMessage = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop needs a service, but the item counts as handled either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its texts and section visibility on every show; dialog 3 starts the info
     * lookup for pendingTrackItem or, without one, removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView t;
                t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together only for non-empty
                // text and hidden together otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams use a metadata lookup unless this uri failed last time; then the
                // dialog opens with an empty result at once.
                if (item.type.isLiveStream())
                {
                    if (isNewErrorHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
                            {
                                showTrackInfoDialog(item, result);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = item;
                // Tag results fill the dialog fields on the handler's thread, using the track's
                // own title when the tags have none and clearing the stream section.
                StreamInfoTask.Listener tagsListener = new StreamInfoTask.Listener()
                {
                    @Override
                    public void onStreamInfo(StreamInfoTask task, final AudioItem tags, DownloadResult result)
                    {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = ((tags != null) && (tags.title != null)) ? tags.title : item.title;
                                    trackInfoArtist = (tags != null) ? tags.artist : "";
                                    trackInfoAlbum = (tags != null) ? tags.album : "";
                                    trackInfoYear = (tags != null) ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor from the playlist's folder;
                // other tracks are fetched by uri with StreamInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For example, folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3".
                        // A null or empty folder uses the uri as is. Without a playlist the
                        // folder counts as empty.
                        String file = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened ends the request: the task and item are
                        // cleared and the progress dialog removed, with no info dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagsListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending track, such as after the request finished, the progress dialog is
            // removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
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
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setTrackAsSound; a grant sets the stored track as that sound,
     * a denial does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An expandable list is refreshed on return: a list the manager reports as expanded is
     * expanded again, a saved one is loaded when older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio590453_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title, refresh and pending request state under the keys onCreate reads; the
     * dialog scroll is stored only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionType);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    /**
     * Binds both services and registers the four local receivers, then redraws the controls, which
     * show no track until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The pending flag stops a second bindService call in the window before onServiceConnected
        // runs.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindPending)
        {
            cacheServiceBindPending = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so every start registers them once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio590453.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio590453_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // a running cache sync task may hold a reference to the activity
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending binding is unbound as well, because bindService was already called for it.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound || cacheServiceBindPending)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A current colour other than -1 paints the playback controls; the colours are then reapplied
     * with the toolbar colour, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorCurrent, int toolbarColor)
    {
        if (toolbarColorCurrent != -1)
        {
            controlsBackgroundColor = toolbarColorCurrent;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null)
            {
                playbackControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the activity's layout.
        setContentView(R.layout.audio_main);
    }

    // receives status information from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.SylaTia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into a new playlist: loaded and expanded lists replace ours, a
     * missing file triggers an expansion, and errors may stop the spinner; PLAYLIST_SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the player keeps our playlist unless it is already playing a different one
                boolean playerHasOldPlaylist = true;
                // Worked out before our field changes: false when there is no service or it plays
                // a different non-empty list, true otherwise, including when the service has no
                // list.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playerHasOldPlaylist = false;
                }
                // grab the modes before replacing the playlist so they can be applied to the new one
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio590453_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // syncPlaylistWithService may return early, so a service that held our old
                    // list is given the new one explicitly here.
                    if (playerHasOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isPlaybackLoggingOn();
                    refreshPlaybackUi();
                    isSeekLoggingOn();
                    if ((audioService != null) && isOurPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                    isAutoPlayDefault();
                }
                return;
            }
            if ("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved playlist, expand it and save it
                expandPlaylist();
                return;
            }
            // Handled like a loaded list, except the list is not saved again here and the spinner
            // stops afterwards.
            if ("com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerHasOldPlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playerHasOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio590453_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playerHasOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoPlayDefault();
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.SylaTia.Audio590453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio590453.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayDefault();
            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action))
            {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // When neither extra is present showToast receives null and shows nothing.
                showToast((errorMessage != null) ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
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
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and services through this field, so it is set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // lets the service report playback state changes, new tracks, errors etc. back to the activity
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore broadcasts that are not about our playlist
            if (!isOurPlaylistPlaying())
            {
                return;
            }

            // valueOf throws on a missing or unknown state; Preparing and Playing show the pause
            // button, Stopped and Paused the play button, and only Paused blinks.
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped player blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackLoggingOn();
                        // The full refresh sets the duration and restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // redraw the playing row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts move the seek bar and time directly, without waiting for
                    // the progress loop.
                    int playbackPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(formatTime(playbackPosition));
                    return;
                }
                isSeekLoggingOn();
                return;
            }
            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingLoggingOn();
                String newTitle = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the player is stopped and a real title
                // shows, any new text is blanked instead.
                if ((newTitle != null) && (newTitle.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        newTitle = "";
                    }
                }
                else
                {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title when
            // present.
            if (!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SylaTia.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // matches the cache state of each playlist item to the cached files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        Audio590453 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Storage state is sampled once per run, not per item.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (activity.audioService != null)
                {
                    // The player's current item counts only while the service holds our list.
                    boolean ourPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry loses that flag when storage is unreadable or
                                // its file is gone.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to download again only on writable storage, and
                                // only if cacheable and not live.
                                if (storageWritable && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!ourPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged in any other state.
                            if (ourPlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag reconciliation runs.
                    // Items skipped with continue do not mark the run as updated.
                    int count = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only for an uncancelled run that changed an entry and while the
         * activity still has its list view.
         */
        @Override
        protected final void onPostExecute(Object updatedResult)
        {
            Boolean updated = (Boolean) updatedResult;
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
