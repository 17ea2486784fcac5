/*
 * Shows one playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. Both services are bound in onStart
 * and unbound in onStop, and four local broadcast receivers are registered and unregistered in the
 * same pair of callbacks, so service and playlist-manager events reach the screen only while it is
 * started. The playlist is either built at once from resource arrays, or loaded or expanded by the
 * Audio589634_PlaylistManager service, which hands the finished list back through a static holder
 * and a broadcast. Shuffle and repeat modes are persisted in shared preferences and read back
 * before any playlist or service value.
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
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators, and
 * as the row click and row context-menu listener that the PlaylistAdapter calls back into.
 */
public class Audio589634 extends AndromoActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getThemeId, and the share actions pass
     * it to AppInfo.getAppName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * A sound-setting request that is waiting for the user: the type is 1 for ringtone, 2 for
     * notification or 3 for alarm, and the item is the track position. -1 in either field means
     * nothing is pending. The type also serves as the permission request code, and both values
     * survive recreation through the instance state.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced in applyColorTheme, which onCreate calls; the control buttons are
     * tinted with the primary color and the shuffle and repeat indicators with the secondary one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatch;
    /**
     * serviceBound turns true only once onServiceConnected runs, while bindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
     * is undone as well, and onStart skips a second bind while one is requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The last text given to setTitleText, even when the title view was not found; it is saved in
     * the instance state, and several places compare it with the no_track string to decide whether
     * to replace the title.
     */
    private String statusText;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio589634.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private int displayRotation = -1;
    private Audio589634.CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, either when the audio service connects or in refreshList, and reset to -1
     * afterwards.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private View trackInfoView;

    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog to populate the
     * dialog, and written to and read from the instance state so a showing dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is requested or running; onCreate restores it from the
     * instance state, which makes the progress dialog restart the lookup.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private AudioItem trackInfoTags;
    /**
     * Uri of a live stream whose last lookup came back empty; while it matches, another info
     * request for the same stream skips the network lookup and shows the item's own title only.
     */
    volatile String lastBadPage;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * progressPending asks onCreateOptionsMenu to start the refresh progress once the refresh item
     * exists; refreshNeeded keeps the refresh item in the menu at all.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * On connect, the service is taken from the binder, the controls are refreshed, the activity's
     * and the service's playlists are reconciled, and any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist restarts the blinking current time, which a
                // new activity instance would otherwise show steadily.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist updatedPlaylist = audioService.getPlaylist();
                // When the service holds a non-empty copy of the same playlist, that copy is
                // adopted because it carries the service's current index and state; when the
                // service holds nothing or an empty list, it is given this one. A service holding
                // some other non-empty playlist is left alone and keeps playing it.
                if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(updatedPlaylist)) {
                        playlist = updatedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track wins over the generic pending flag; for example, autoPlayTrack
                // 4 plays index 4 and resets the field to -1, so a later reconnect does not play
                // it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn here because the mode getters fall back to the service's
            // values when nothing is stored.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * On connect the cache service reads its data files before anything queries it, then the
     * adapter gets the service so rows can show download states, and a sync task checks the
     * records against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // audio_cache.dat is loaded before this activity's own cache file is opened; the
            // adapter and the sync task started below read cache state right after these two
            // calls.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589634_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // With the service reference cleared, the download and delete actions fall back to
            // sending intents to the cache service, while cancelling a download does nothing.
            cacheBound = false;
            audioCacheService = null;
            pendingLoader = null;
        }

    };

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility once, so two runs make one full blink; the pace is set by
            // the BlinkController.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time and reposts itself every 1000 ms while the service
     * reports playing; once playback pauses or stops the chain ends, and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, and the time text reads
                    // 0:00 instead of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar itself, so it runs on the main thread; onStop
                        // clears seekBar, which ends the chain at the null check on the next tick.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri for a remote item. For example, title "Rain"
     * with album "Sky" and year "1999" but no artist gives "Rain (Sky, 1999)". With no title the
     * uri alone is used, and with neither the listening_to string gets an empty argument.
     */
    private String describeNowPlaying(final AudioItem playlistItem) {

        String text = "";

        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null && title.length() > 0) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items add their uri after a space, so the shared text carries a link to
                // the stream or file.
                if (playlistItem.isRemote()) {
                    title += " " + playlistItem.uri;
                }
                text = title;
            } else {
                title = playlistItem.uri;
                if (title != null && title.length() > 0) {
                    text = playlistItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(final int position) {

        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the track position;
     * onContextItemSelected decodes both. The groups are 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel download and 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {

        // Positions outside the playlist produce no menu items at all.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }

        AudioItem mediaItem = playlist.getItem(position);
        // The track info entry exists only when the item itself exists; a missing item gets a
        // generic header and still gets the sound and share entries.
        if (mediaItem != null) {
            menu.setHeaderTitle(mediaItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with a phone radio, judged by hasTelephony.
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
        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
            // Download entries are chosen from the cache state; with no bound cache service the
            // state counts as NONE and the download check is skipped, so the two download entries
            // are offered.
            CacheItem.CacheState cacheState = (audioCacheService != null
                    ? audioCacheService.getItem(mediaItem.uri).state : CacheItem.CacheState.NONE);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isDownloaded(mediaItem.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * With the permission it acts at once and clears the pending request; without it the request
     * stays pending and either a rationale dialog or the system prompt appears, and
     * onRequestPermissionsResult finishes the work.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {

        pendingRequestType = soundType;
        pendingRequestItem = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // The request type maps to a RingtoneManager type: 1 is TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION and 3 TYPE_ALARM.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work is done synchronously here, so nothing remains pending.
            pendingRequestType = -1;
            pendingRequestItem = -1;
        } else {
            // request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult maps it back; for example, an alarm
                                // request uses code 3 and lands in case 3, which sets TYPE_ALARM.
                                ActivityCompat.requestPermissions(Audio589634.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // One listener serves both buttons, since showConfirmDialog
                                // attaches it to OK and Cancel; anything but OK drops the pending
                                // request.
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                // The callback method gets the result of the request.
            }
        }
    }

    /**
     * Before API 23 apps need no runtime grant to change system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Stores the pending request, then asks the user before opening the system screen that grants
     * this app write-settings access; the outcome comes back in onActivityResult under
     * ANDROMO_CANCEL_SETTINGS.
     */
    private void setSoundWithSettingsPermission(int soundType, int trackIndex) {

        pendingRequestType = soundType;
        pendingRequestItem = trackIndex;

        {
            // Ask first, then open the system screen that grants write-settings access.
            showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent launchIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            launchIntent.setData(Uri.parse("package:com.SylaTia"));
                            // The result arrives in onActivityResult with this request code, where
                            // the grant is checked again.
                            startActivityForResult(launchIntent, ANDROMO_CANCEL_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 come from setSoundWithPermission; an empty or denied result does
        // nothing. Any other code goes to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result clears the pending request, whether it was granted, denied or handled by
        // the base class.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the grant is checked again; when granted,
        // setSoundWithPermission runs the stored request and may still ask for storage permission,
        // and when not granted the request is dropped.
        switch (requestCode) {
            case ANDROMO_CANCEL_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestItem != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     * onCreate passes 0 while track info is showing or pending and 86,400,000 ms (24 h) otherwise.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {

        Intent intent = new Intent("com.SylaTia.Audio589634.PlaylistManager.action.LOAD", null, Audio589634.this,
                Audio589634_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589634_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Null counts as not new, so an item without a uri is treated like a known empty stream and
     * gets no lookup.
     */
    private boolean isNewBadPage(final String pageSource) {

        return (pageSource != null && !pageSource.equals(lastBadPage));
    }

    /**
     * Finishes a track info lookup: clears the task state at once, takes and clears the file tags,
     * and posts the dialog work to the main thread through the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // The progress dialog is removed rather than dismissed, so the next
                        // request creates it afresh and onPrepareDialog starts a new lookup.
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                        // Only a real result, neither null nor the empty result, supplies stream
                        // details.
                        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                            String nl = System.getProperty("line.separator");
                            // A non-empty song title from the stream is added under the item title
                            // after a blank line; otherwise the item title stands alone.
                            trackInfoTitle = (downloadResult.getSongTitle().length() > 0
                                    ? audioItem.title + nl + nl + downloadResult.getSongTitle()
                                    : audioItem.title);
                            // A status of 0 reads as offline and any other value as online.
                            // Each statistic goes on its own line.
                            trackInfoShoutcast = (getString(downloadResult.status != 0
                                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                    + getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                            downloadResult.uniqueListeners) + nl
                                    + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + nl
                                    + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + nl
                                    + getString(R.string.metadata_bitrate, downloadResult.bitrate));
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year come from the file tags, if any; empty values
                        // make onPrepareDialog hide those sections.
                        trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                        trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                        trackInfoDescription = audioItem.description;

                        // A new info dialog starts at the top; only a restored dialog uses a saved
                        // scroll offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog leads to onPrepareDialog, which copies the fields set above
                        // into the dialog's views.
                        showDialog(TRACK_INFO_DIALOG_ID);
                        // A live stream with no result is remembered so the next request for it
                        // skips the lookup.
                        if ((downloadResult == null || downloadResult == DownloadResult.empty())
                                && audioItem.type.isLiveStream() && isNewBadPage(audioItem.uri)) {
                            lastBadPage = audioItem.uri;
                        }
                    }
                }
            );
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Pause is shown only while playing and while the service holds this playlist; in every other
     * case play is shown. The buttons are looked up lazily because they live in the inflated
     * controls layout.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Called from the sync task's background thread; an unbound cache service or an empty or null
     * name counts as no file.
     */
    private boolean cachedFileExists(final String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * The view is looked up on first use, and onStop does not clear it, so later calls reuse it.
     */
    private void setCurrentTimeText(final String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so it stays right even when the view is
     * missing; onStop and playTrackAt clear titleView so it is looked up again.
     */
    private void setTitleText(final String text) {

        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queuing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(final String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio589634.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Plays one track of this playlist: selects the index, checks the adapter has an item there,
     * hands the playlist to the service and sends it a play intent. Nothing plays unless the
     * service is already bound. recyclerView must already be set, which onCreate does.
     */
    private void playTrackAt(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio589634.this,
                        audioService.getClass());
                audioIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);
                // Clearing titleView makes refreshPlaybackUi treat the title as unset and replace
                // it with the service's now-playing text.
                titleView = null;
                // The play intent also serves as the bind intent when the connection was lost;
                // once bound, only the controls need refreshing.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {

        if (v != null) {

            // Play, pause and stop go straight to the service; prev and next move the service only
            // when it holds this playlist; the two indicators switch the shuffle and repeat modes.
            switch (v.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio589634.this,
                                audioService.getClass());
                        // The current index is sent, or 0 when no playlist exists; a player type
                        // of 0 goes along, as in onStart's bind.
                        audioIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        audioIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service is on another playlist, only this list's cursor moves and
                    // the rows are redrawn; nothing starts playing.
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio589634.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio589634.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step.
                    switch (getRepeatMode()) {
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
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the icon,
     * persists the mode and optionally toasts. This playlist is reshuffled when the mode becomes
     * SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist updatedPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (updatedPlaylist != null) {
            updatedPlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when its order differs from this playlist's;
            // when it is the same list, the shuffle above already covers it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null && updatedPlaylist.hasSameOrder(playlist))) {
                // playlist changed, so re-shuffle
                updatedPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which loadSavedShuffleMode parses back with valueOf;
                // commit writes synchronously.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this playlist, then redraws the icon,
     * persists the mode and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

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
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            // SEQUENTIAL and unknown modes get the shuffle drawable in the secondary color;
            // SHUFFLE only changes the tint to the primary color and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
            // both in the primary color; OFF shows the plain drawable in the secondary color.
            switch (repeatMode) {
                case ONE_TRACK:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id holds the track position; -1 means the item did not come from a row menu and
        // goes to the base class.
        int position = item.getItemId();
        if (position == -1) { return super.onContextItemSelected(item); }

        int trackPosition = position;

        switch (item.getGroupId()) {

            default: {
                return super.onContextItemSelected(item);
            }

            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;
            }

            // Sound actions go through the storage permission path when settings can already be
            // written, and through the write-settings screen first otherwise.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackPosition);
                    } else {
                        setSoundWithSettingsPermission(1, trackPosition);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackPosition);
                    } else {
                        setSoundWithSettingsPermission(2, trackPosition);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackPosition);
                    } else {
                        setSoundWithSettingsPermission(3, trackPosition);
                    }
                }
                break;
            }

            // Shares text built by describeNowPlaying; the app name stands in when that text is
            // empty. A missing item or playlist shows an error and starts nothing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio589634.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio589634.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download and play: a PLAY intent for the audio service is wrapped in a
            // PendingIntent, which the cache service fires once the download completes. The intent
            // carries the track index, playlist id, manager prefix, optional title and a
            // PendingIntent that reloads the saved playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct
                        // from others aimed at the same service.
                        int notificationId = IdGenerator.next();
                        Intent intent = null;
                        intent = new Intent("com.SylaTia.audio.action.PLAY", null, Audio589634.this, AudioService.class);
                        intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackPosition);
                        intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.SylaTia.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589634_PlaylistManager.getActionPrefix());
                        if (audioItem.title != null && !audioItem.title.isEmpty()) {
                            intent.putExtra("com.SylaTia.extra.TITLE", audioItem.title);
                        }
                        Intent playlistLoadIntent = Audio589634_PlaylistManager.createLoadIntent(Audio589634.this,
                                "Audio589634_playlist.json");
                        intent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio589634.this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playAudioPendingIntent = PendingIntent.getService(Audio589634.this, notificationId, intent, 0);
                        if (playAudioPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playAudioPendingIntent);
                            } else {
                                intent =
                                        new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", playAudioPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio589634.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download with no auto-play, directly when the cache service is bound and as a
            // DOWNLOAD intent otherwise; live streams and items that cannot be cached are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling a download needs the bound service; there is no intent fallback
                // here.
                if (audioCacheService == null || playlist == null) { break; }
                AudioItem audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Deletes the downloaded copy, directly when bound and as a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track at the given position.
            case 14:
            case 15: {
                playTrackAt(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the service holds this playlist and the given position is its
            // current track.
            case 16: {
                if (audioService != null) {
                    boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition));
                    if (playingThisPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            }

            // Stops under the same condition as the pause group: same playlist and this position
            // current.
            case 17: {
                if (audioService != null) {
                    boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition));
                    if (playingThisPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio589634.this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            }

            // Restarts a track from the start: the current track of this playlist is sought to 0
            // and its saved cache position is cleared; any other track only has its saved position
            // cleared, which needs the cache service. The rows are redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
        } // switch
        // Every group handled above reports the item as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar when sharing is enabled and removed
        // otherwise.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for an expandable playlist; it is remembered so the
        // refresh progress can expand it, and a progress start requested before the menu existed
        // runs now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589634_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Saved preference first: loadSavedShuffleMode returns SEQUENTIAL when nothing is stored and
     * null only when the preferences cannot be opened, so the playlist and service fallbacks apply
     * just in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private void restoreListPosition() {

        // These are the activity's own preferences, separate from the named ones getPrefs opens;
        // index 0 is used when nothing was saved.
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int listIndex = pref.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString(KEY_STATE, playlist.playerState.name());
                        edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Builds the screen: inflates the controls, wires the listeners, sets up the list, restores
     * saved state, obtains the playlist either at once or through the playlist manager, then
     * applies the color theme.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589634_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID keeps whatever id the layout's
        // root declares.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setOnClickListener(this);
        }
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio589634.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeId(this);
        }

        // True when the track info dialog was showing or a lookup was in progress before
        // recreation; it sets the load age to 0 below.
        boolean showingTrackInfoState = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoState = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfoState = true;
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
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
            // The keys are read back in the same pairing onSaveInstanceState writes them.
            pendingRequestItem = savedInstanceState.getInt("PendingRingtoneType", -1);

        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity does not restart
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file and a fixed
        // one is built here from the resource arrays. With the manager busy, its result arrives
        // later as a broadcast once onStart registers the receiver.
        if (!Audio589634_PlaylistManager.isLoadingOrExpanding(this)) {
            // the manager is not loading or expanding yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589634_track_types, R.array.Audio589634_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // For example, with no dialog involved the interval is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long interval = (showingTrackInfo || showingTrackInfoState ? 0 : 24 * 60 * 60 * 1000L); // 24 hours
                loadPlaylist(interval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id expandPlaylist uses, so both paths build lists with one id.
                expander.id = "Audio589634/playlist_32";
                Playlist.PlaylistExpander upgradedExpander = expander.addTracks(this, R.array.Audio589634_track_files,
                        R.array.Audio589634_track_titles, R.array.Audio589634_track_descriptions,
                        R.array.Audio589634_track_types);
                upgradedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                upgradedExpander.shuffleMode = getShuffleMode();
                upgradedExpander.repeatMode = getRepeatMode();
                upgradedExpander.ownerClassName = getClass().getName();
                playlist = upgradedExpander.build();
                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589634_track_types, R.array.Audio589634_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio589634_PlaylistManager.isExpanding(this)) {
                // There is a request in progress, start the progress indicator.
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdFrame = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdFrame);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no toolbar swatch yet, so colors come from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog = null;
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill;
        // closing it in either way clears showingTrackInfo. The progress dialog's cancel stops a
        // running lookup.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface di, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case TRACK_INFO_PROGRESS_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        // Cancelling also removes the dialog so the next request builds a fresh
                        // one and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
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
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        LinearLayout contentAdFrame = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdFrame);
    }

    @Override
    public void onDestroy() {

        // The lookup is cancelled and the service reference dropped so nothing touches this
        // activity after it is gone; the blinker is stopped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();
        // Refresh saves the list position before the manager rebuilds the playlist; share prefers
        // the service's now-playing text when a track is prepared.
        switch (itemId) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio589634.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio589634.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the item also goes to the base class.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track counts as nothing playing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // A remote current item appends its uri, after a space when text already
                        // exists.
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Index -1 means no current track, which leaves the text empty for the
                    // fallback below.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        } // switch
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saving on pause keeps the list position even when the activity is killed afterwards.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section's heading, divider and text are hidden together when
        // its value is empty. For the progress dialog, a lookup task is chosen and started.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's content is laid out;
                        // an earlier scrollTo would have nothing to scroll yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_ID) {
            // Managed dialogs come back after recreation and onCreate restores
            // gettingTrackInfoItem, so a lookup that was under way restarts here.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use a metadata lookup unless their uri is the remembered empty one,
                // in which case the empty result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    boolean newBadPage = isNewBadPage(audioItem.uri);
                    if (newBadPage) {
                        gettingTrackInfoItem = audioItem;
                        MetadataTask task = new MetadataTask(
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public final void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
                                        showTrackInfo(audioItem, result);
                                    }
                                }
                        );
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    // Only non-stream lookups store file tags; for live streams trackInfoTags
                    // stays null and artist, album and year stay hidden.
                    StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        @Override
                        public final void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(audioItem, result);
                        }
                    };
                    // Bundled assets are read through a file descriptor; other items are read from
                    // their uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask taskA = new AssetInfoTask(callback);
                        trackInfoTask = taskA;
                        try {
                            String mediaFilename = audioItem.uri;
                            String sourcePrefix = (playlist != null) ? playlist.folder : null;
                            // folder is prepended when it is set; for example, folder "music"
                            // and uri "rain.mp3" give "music/rain.mp3".
                            if (sourcePrefix != null && !"".equals(sourcePrefix)) {
                                mediaFilename = sourcePrefix + '/' + mediaFilename;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the handler then clears the lookup and removes the
                            // progress dialog.
                            taskA.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_ID);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask taskS = new StreamInfoTask(callback);
                        trackInfoTask = taskS;
                        taskS.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a posted runnable,
                // after this prepare call has finished.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_ID);
                            }
                        }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode: off for
                // SEQUENTIAL and on otherwise.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat OFF and any unknown mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // For an expandable playlist, an EXPANDED status from the manager starts a new expansion,
        // and a SAVED status reloads the saved file with a 24-hour age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589634_PlaylistManager.readStatus(Audio589634.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long interval = 86400000L; // 24 hours
                loadPlaylist(interval);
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
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // The lookup item is saved only while a lookup is pending, so onCreate can restart it.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollviewScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewScrollView != null) {
                trackInfoScrollY = scrollviewScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestType);
        savedInstanceState.putInt("PendingRingtoneType", pendingRequestItem);
    }

    @Override
    public void onStart() {

        super.onStart();
        // The bind intent carries the START action and player type 0; a bind already requested is
        // not repeated.
        playerType = PodcastPreferences.getPlayerType(Audio589634.this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent remoteIntent = new Intent("com.SylaTia.audio.action.START", null, Audio589634.this,
                        AudioService.class);
                remoteIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                bindService(remoteIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, Audio589634.this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // clears the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio589634.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio589634.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Brings the controls up to date even before the service connects, showing the idle state
        // until then.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();
        // An expandable playlist is saved on stop so the next load can read it from its file.
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving it.
            if (!Audio589634_PlaylistManager.isSavingOrExpanding(Audio589634.this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled because it reads the services that are unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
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
        // Dropping seekBar ends the progress updater on its next tick, and titleView is looked up
        // again later.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int navBarSwatch, int statusBarSwatch) {

        // -1 means no navigation-bar swatch, which leaves the controls' background unchanged.
        if (navBarSwatch != -1) {
            toolbarSwatch = navBarSwatch;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyColorTheme(statusBarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets primaryColor from the swatch, or from the toolbar theme when the swatch is -1, then
     * derives secondaryColor and tints the controls. When the theme attribute does not resolve,
     * the previous primaryColor is kept.
     */
    private void applyColorTheme(int statusBarSwatch) {

        if (statusBarSwatch == -1) {
            // Without a swatch, take the text color of the toolbar theme.
            int navBarColorRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (navBarColorRes != 0) {
                statusBarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, navBarColorRes));
                primaryColor = statusBarSwatch;
            }
        } else {
            primaryColor = statusBarSwatch;
        }

        // apply the primary color to the control buttons, and secondary color
        // to the indicators.
        secondaryColor = primaryColor;
        int navBarColorRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (navBarColorRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, navBarColorRes), primaryColor);
        }

        {
            ImageView playButton = (ImageView) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseButton = (ImageView) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            TextView titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) {
                titleView.setTextColor(primaryColor);
            }
            TextView timeView = (TextView) findViewById(R.id.time_current);
            if (timeView != null) {
                timeView.setTextColor(primaryColor);
            }
            ImageView prevButton = (ImageView) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView nextButton = (ImageView) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            TextView totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) {
                totalTimeView.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService with its folder and sound type. It refuses when external
     * storage is not mounted, when the playlist or item is missing, when the item is a live
     * stream, and for ringtones on devices without a phone radio, showing a toast in each case.
     */
    private void setAsSound(final int position, final int soundType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem mediaItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(Audio589634.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio589634.this, SetRingtoneService.class);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", mediaItem);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio589634.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio589634.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589634.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio589634.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setAsSound receives are mapped; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {

        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The first call creates the adapter with this activity as row click and context-menu
     * listener; later calls only swap the playlist. Pending auto-play runs only when it would not
     * interrupt the service, meaning it is stopped, or paused on another playlist.
     */
    private void refreshList() {

        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio589634.this,
                    Audio589634.this, Audio589634.this, playlist, R.layout.audio_list_row_audio589634));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // For example, with autoPlayTrack 2 and the service playing another list, nothing
            // plays but the request is still cleared, so it is not retried later.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in these app-wide named preferences, while the list position
     * lives in the activity preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        // A missing key yields the default name, so a fresh install reads SEQUENTIAL.
        return (pref != null ? Playlist.ShuffleMode.valueOf(
            pref.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        return (pref != null ? Playlist.RepeatMode.valueOf(
            pref.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * The manager takes the playlist from its static holder, so it is set before the service is
     * started.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.SylaTia.Audio589634.PlaylistManager.action.SAVE", null, Audio589634.this,
                Audio589634_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589634_playlist.json");
        Audio589634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: an empty list with this screen's id and current
     * modes goes into the manager's holder, the service fills it from the resource arrays and
     * saves it, and the refresh progress runs until the expanded or error broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.SylaTia.Audio589634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio589634/playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589634_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589634_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589634_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589634_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589634_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589634_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as the progress indicator.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // The menu is not ready yet; start the progress once it is.
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The view is made visible again because a blink may have left it hidden.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist upgradedPlaylist) {

        if (audioService != null && upgradedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                // When the service copy is the activity's own list, its
                // index is trusted and no lookup is done.
                if (!audioPlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone and is not handed the
                    // new list.
                    if (!audioPlaylist.isSamePlaylist(upgradedPlaylist)) {
                        return;
                    }
                    int audioPlaylistCurrentIndex = audioPlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at the playing item, the
                    // item is searched in the new list, first as an item and then by uri. If the
                    // service index still points at the playing item, that same index is used in
                    // the new list.
                    if (audioPlaylistCurrentIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(audioPlaylistCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if (currentPlayingItem != null) {
                            audioPlaylistCurrentIndex = upgradedPlaylist.indexOf(currentPlayingItem);
                            if (audioPlaylistCurrentIndex == -1) {
                                // look for the item by its uri
                                audioPlaylistCurrentIndex = upgradedPlaylist.indexOfUri(currentPlayingItem.uri);
                            }
                        } else {
                            audioPlaylistCurrentIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 after both searches fail,
                    // leaves the new list's own index unchanged.
                    if (upgradedPlaylist.isValidIndex(audioPlaylistCurrentIndex)) {
                        upgradedPlaylist.setCurrentIndex(audioPlaylistCurrentIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                upgradedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(upgradedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Enables and fills the seek bar, times, title and buttons when the service holds this
     * playlist, and resets them all to the idle state otherwise.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean playing = audioService.isPrepared();
                if (playing) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or shows no_track, so error or
                    // stream text already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarA, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarA) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarA) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            {
                // Broadcasts are dropped unless the service holds this playlist, so another
                // screen's playback does not change these controls.
                if (!isPlayingThisPlaylist()) {
                    return;
                }
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // Playing refreshes everything and stops the blink; Paused starts it; Stopped and
                // Preparing reset the position to 0:00. The rows are redrawn after any state
                // change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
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
                        stopTitleBlink();
                        // A stopped service clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, incoming text blanks the title instead of showing it, unless
                    // the title already reads no_track; empty text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                // A freshly loaded cache is checked against the files on disk again.
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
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
        // A new task is made each time because an AsyncTask can run only once; the activity
        // reference is set before execute so doInBackground can use it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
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
     * Receives the playlist manager's results: a loaded or expanded playlist replaces this one
     * with the saved modes applied and is synced to the service; a missing saved file starts an
     * expansion; an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or holds this one.
                boolean audioPlaylistWasPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist upgradedPlaylist = Audio589634_PlaylistManager.getCurrentPlaylist();
                if (upgradedPlaylist != null) {

                    playlist = upgradedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back so the saved file carries the current modes.
                    savePlaylist();

                    if (audioPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the swap the controls are refreshed, and a service paused on this list
                    // restarts the blink.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving here, since the expansion request asks the
                // manager to save after expanding.
                boolean audioPlaylistWasPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist upgradedPlaylist = Audio589634_PlaylistManager.getCurrentPlaylist();
                if (upgradedPlaylist != null) {
                    playlist = upgradedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                stopRefreshProgress();

            } else if ("com.SylaTia.Audio589634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.SylaTia.Audio589634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Reconciles cache records with the files on disk and with the service's playback state on a
     * background thread, reading the activity's fields directly. It returns a Boolean that is true
     * when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio589634 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Work needs both a playlist and a bound cache service.
            if (list != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (activity.audioService != null) {
                    boolean thisPlaylistIsPlaying = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item counts only when the service holds this playlist.
                    AudioItem currentAudioItem = (thisPlaylistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int audioItemCount = list.size();
                    changed = false;
                    for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unreadable, loses the mark; a record in the DOWNLOADED state
                                // without the mark gains it when the file exists and drops to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when storage is writable.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistIsPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record takes PLAYING, STREAMING or PAUSED from
                            // the service; a current track neither playing nor paused is left
                            // unchanged.
                            if (thisPlaylistIsPlaying && isCurrentItem) {
                                // Mirror the service's playback state on the current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only downloaded files are checked; play states are
                    // left as they are.
                    int audioItemCount = list.size();
                    changed = false;
                    for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object isChanged) {
            Boolean changed = (Boolean) isChanged;
            // A cancelled task never redraws, so a sync replaced by a newer one has no effect on
            // the rows.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    } // CacheSyncTask

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Name of the app-wide preferences getPrefs opens; the list index, player state and current
     * track keys belong to the activity's own preferences instead.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.SylaTia.AudioActivity";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private final static int ANDROMO_CANCEL_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;
}
