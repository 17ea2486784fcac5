/*
 * Runs the audio player screen: a list of the tracks in one playlist, a bar of playback controls,
 * and context and options menus for each track. In onStart it binds to AudioService for playback
 * and to AudioCacheService for downloads, and it registers four local broadcast receivers; onStop
 * undoes all of these and saves an expandable playlist. The playlist comes either straight from
 * resource arrays or from Audio589618_PlaylistManager, which loads, expands and saves a JSON copy
 * and answers by broadcast. The activity and the manager pass playlists through the manager's
 * static current-playlist slot. Play, pause, stop, next, previous and seek are sent to the service
 * as intents, and the service's broadcasts drive the title, times, seek bar and buttons. Shuffle
 * and repeat modes persist in shared preferences. Track-info lookups, ringtone permission flows
 * and a background cache check (CacheSyncTask) hang off the context menu and the cache binding.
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
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio589618 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen is reachable,
     * passing this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when a swatch colour other than -1 arrives, and used at that
     * point as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitle. It is saved under "StatusText" and restored in onCreate.
     * updateSeekBar and the receivers compare it with the no_track string to decide whether the
     * current title may be overwritten.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and nulled only in onDestroy, not on
     * disconnect, so every user checks it for null rather than trusting serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between cacheConnection's onServiceConnected and onServiceDisconnected or onStop;
     * onStart binds the cache service again whenever it is false.
     */
    private boolean audioCacheBound;
    /**
     * Marks a cache bind as outstanding, so onStop unbinds even when the connection never
     * completed.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and looked up by onPrepareDialog to fill the sections, and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured at save time, restored in
     * onCreate, reset to 0 for each new lookup, and applied in a posted scrollTo once the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by fillTrackInfo and written to the saved state, so a recreated
     * activity can refill dialog 2 without a second lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set by context menu group 6 before showDialog(3),
     * read by onPrepareDialog(3), saved as "GettingTrackInfo", and cleared once a result, an error
     * or a cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo drops it once a result comes back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Hands the tags found by a file or asset lookup to fillTrackInfo, which reads and clears
     * them, so they apply to one dialog only.
     */
    private AudioItem trackInfoTags;
    /**
     * URI of the last live stream whose lookup produced no metadata. hasNewBadHtml compares
     * against it so the same stream is not queried again. It survives recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs expanding by the playlist manager. It decides whether
     * onStop saves the playlist, whether onRestart reloads, and whether onCreate loads the cache.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for a retained instance during a configuration change, and
     * reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when refreshNeeded; null means onCreateOptionsMenu removed it
     * or has not run yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner to be started once the menu item exists. startRefreshSpinner
     * sets it when the item is missing, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should show filled track info. The dialog's OK and cancel handlers clear
     * it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It may be swapped for the service's instance in onServiceConnected, or
     * for the manager's loaded or expanded copy in PlaylistManagerReceiver. After a swap, the
     * adapter must be given the new object.
     */
    private Playlist playlist;
    private CacheItem pendingInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it with AppInfo's theme id.
     */
    int channelId = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) whose permission request is
     * pending, or -1. It doubles as the permission request code.
     */
    private int pendingStorageRequestCode = -1;
    /**
     * Holds the track index of the pending ringtone request, not a ringtone type; -1 means nothing
     * is pending. onRequestPermissionsResult passes it as the position to setRingtoneFromItem.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    // Default control colors, replaced once the toolbar theme is known
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off. applyThemeColors
     * derives it from the toolbar theme and accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks a bind that has not connected yet. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries. Each one is checked both when the menu is
     * built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking current-time label; each blinker tick shows or hides the label and
     * then flips the flag.
     */
    private boolean timeViewVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     * showTrackInfo and the asset error path rely on this because they can be reached from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList runs first with both a playlist and a service consumes
     * it, and it is reset to -1 after that.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks below cover
            // the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist handling, so the controls show the
            // service's state as soon as the binding exists.
            updateSeekBar();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist makes the current-time label start blinking.
                if (timeBlinker != null) timeBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // When the service holds no playlist or an empty one, it is given ours with
                // retries reset and auto-resume off.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays this same playlist, the activity adopts the
                    // service's object, so both share one current index and order, and the adapter
                    // is pointed at it.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A pending autoplay request from the launch intent is honoured here, once both
                // the playlist and the service exist, and then cleared so refreshList does not
                // repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators are refreshed last, after any playlist swap above.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding and hands the service to the list adapter, so rows
     * can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The shared audio_cache.dat is loaded first, and this screen's own
            // Audio589618_cache.dat is opened after it.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589618_cache.dat");
            // Rows show each track's download state, checked against the files on disk.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Once the cache is bound, a sync pass checks the playlist's cache entries against the
            // files on disk.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Clearing the reference makes isCachedFile return false, and makes the download,
            // delete and cancel actions use service intents or do nothing until the service is
            // bound again.
            audioCacheService = null;
            pendingInfo = null;
        }
    };
    /**
     * The runnable given to BlinkController toggles the current-time label between visible and
     * invisible. It starts while this playlist is paused, and showCurrentTime stops it and forces
     * the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
                timeViewVisible = !timeViewVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current-time label to the service's position and reposts itself
     * every 1000 ms while the service reports it is playing. Once playback stops it stops
     * rescheduling, until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the bar gets -1 and the label
                // shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar runs this on the UI thread one second later; a
                    // null seek bar, as after onStop, ends the loop.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Returns the activity_000_classes string array as this screen's parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589618_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent is reachable, passing this activity and the
        // "material" key.
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row tap from PlaylistAdapter: negative indexes are ignored, and any other index goes to
     * playTrack, which selects and plays it.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) return;
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids used here are 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share, 11 download and play, 12 download, 13 cancel download and 19 delete download.
     * onContextItemSelected dispatches on the same numbers, so the two must change together.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // The menu item id is always the track index, so onContextItemSelected can read the row
        // back with getItemId.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // The header uses the track's title, or a generic title when the row has no
                    // item, and the track info entry is offered only when there is an item.
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony: hasPhoneService is true when there is no
                // TelephonyManager or the phone type is not NONE.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            index,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            index,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            index,
                            0,
                            R.string.audio_context_menu_share);
                }
                // A remote file can be downloaded (and played), its running download cancelled,
                // and its downloaded copy deleted.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // With the cache service unbound, the state counts as NONE, so the download
                    // entries are offered.
                    final CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                    // The entries are exclusive: a queued or running download offers cancel, a
                    // downloaded file offers delete, and anything else offers download and play,
                    // plus download alone.
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as track index.
     * Handled groups return true. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent serviceIntent;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm sound share one flow: the system
                    // write-settings permission comes first, then the storage permission, and
                    // finally setRingtoneFromItem. Each step saves the group and index for the
                    // next.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share builds a plain-text ACTION_SEND from the track label. A missing
                        // playlist or item shows a toast and starts nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String label = buildTrackLabel(selectedItem);
                                // When the label is empty, the share text is "listening to" plus
                                // the app name for channelId.
                                if (label.length() == 0) {
                                    String stationName = AppInfo.getAppName(this, channelId);
                                    label = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Group 6 only records the item and shows progress dialog 3;
                            // onPrepareDialog(3) then starts the actual lookup.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live file, with a PendingIntent that starts
                // playback of this index when the download completes.
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent distinct:
                            // PendingIntents for equal intents with the same code are shared, and
                            // extras do not make them differ.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = selectedItem.title;
                            // This intent plays the chosen track once the download finishes. It
                            // carries the track index, player type 0, the playlist id and the
                            // playlist manager prefix. It also carries a PendingIntent built from
                            // the playlist manager's load intent for the saved JSON file.
                            final Intent playbackIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                            playbackIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playbackIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", playlist.id);
                            }
                            playbackIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589618_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.SylaTia.extra.TITLE", title);
                            }
                            // The nested load intent gives the playback service a way to ask the
                            // playlist manager to load the saved JSON playlist.
                            final Intent loadIntent = Audio589618_PlaylistManager.createLoadIntent(this, "Audio589618_playlist.json");
                            playbackIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the request directly; otherwise the
                                // cache service is started with the URI, the autoplay flag and the
                                // PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    serviceIntent = new Intent(
                                            "com.SylaTia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                // The returned name and title are not kept.
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay, directly when the cache service is bound
                // and through a started-service intent otherwise.
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected index, like a row tap.
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this same playlist
                    // and the chosen index is its current track, so a menu on another row does
                    // nothing.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Retries are reset and auto-resume turned off before the command, as on
                        // the other user playback actions.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // For the current track, restart seeks the service to 0. For any other track
                    // only the stored position is reset, and only while the cache service is bound.
                    // The list is redrawn whenever a position was reset.
                    if (audioService != null && playlist != null) {
                        // Set whenever a stored position was reset, so the rows redraw with the
                        // new position.
                        boolean orderChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            orderChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            orderChanged = true;
                        }
                        if (orderChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the downloaded copy, directly when the cache service is
                    // bound and through a DELETE service intent otherwise.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.SylaTia.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.delete(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, while every handled group returns true
                    // below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the permission is now
        // granted, the saved group and index continue into the storage permission step; otherwise
        // both pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingStorageRequestCode, pendingRingtoneType);
                }
            } else {
                pendingStorageRequestCode = -1;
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
     * Saves the track-info lookup and dialog state, the refresh flags, the title and the pending
     * ringtone request, all under keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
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
        // refreshSpinning is stored under "StartProgressWhenActionReady", so the spinner can
        // restart once the recreated menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingStorageRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls, restores saved state, and chooses where the playlist comes from. A
     * manager load in progress leaves the playlist to arrive by broadcast. An expandable playlist
     * is loaded from the saved JSON. Anything else is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589618_activity_title);
        boolean trackAvailable = false;
        final Intent intent = getIntent();
        // The music controls stub is inflated into the layout. With NO_ID as inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub ringtoneStub = (ViewStub) findViewById(R.id.music_controls);
        if (ringtoneStub != null) {
            ringtoneStub.setLayoutResource(R.layout.music_controls);
            ringtoneStub.setInflatedId(View.NO_ID);
            final View inflatedView = ringtoneStub.inflate();
            if (inflatedView == null) {
                ringtoneStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields, because updatePlayPauseButtons swaps
        // their visibility; the other controls only need listeners.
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
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once, so a later onCreate on the same object keeps the existing value.
        if (channelId == -1) {
            channelId = AppInfo.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track item means a lookup was in progress, which later selects max
            // age 0 for the playlist cache load.
            if (pendingTrackItem != null) trackAvailable = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is pushed to the title view straight away.
            if (statusText != null) setTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingStorageRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        // The autoplay extra is read only on a fresh start; after recreation savedInstanceState is
        // non-null, so the track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is not loading, the expandable flag decides the source. An
        // expandable playlist is loaded from the JSON cache and gets the refresh action.
        if (!Audio589618_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589618_track_types,
                    R.array.Audio589618_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 when track info was showing or being fetched, and 86,400,000 ms
                // (24 hours) otherwise.
                final long maxAgeMillisecs = showingTrackInfo || trackAvailable ? 0L : 86400000L;
                loadPlaylistCache(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the saved modes and this class as owner, and shown at once. It uses the same id
                // as expandPlaylist.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio589618/playlist_17";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio589618_track_files,
                        R.array.Audio589618_track_titles,
                        R.array.Audio589618_track_descriptions,
                        R.array.Audio589618_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so only the flags are set here. On a fresh start the
            // refresh action is needed exactly when the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589618_track_types,
                        R.array.Audio589618_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio589618_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 means no swatch yet, so colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // A swatch of -1 leaves the controls background alone, but the foreground colour still
        // passes to applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Dialog 2 is the track-info alert and dialog 3 the indeterminate progress shown during a
     * lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so the info is
                                // neither refilled nor restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the pending
                        // item, and removes the cached dialog.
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
        }
        return dialog;
    }

    /**
     * Runs before each show. For dialog 2 it fills and shows or hides each info section. For
     * dialog 3 it starts the lookup for pendingTrackItem, so every showDialog(3) triggers a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Without track info to show, or before the view exists, dialog 2 is left as it
                // is.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text view, shown with the
                    // value when it is non-empty and all gone otherwise. The album, year, status
                    // and description sections below follow the same rule.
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
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out, so the offset is not clamped to the old
                            // content height.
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
                    // Returns early so that case 2 never falls through to the break.
                    return;
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // For a live stream, server metadata is fetched unless this URI already came
                    // back empty last time. In that case the dialog opens at once with an empty
                    // result and shows no status block.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            final MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // For files, the listener keeps the tags for fillTrackInfo and passes an
                        // empty result, so no status block is shown.
                        pendingTrackItem = item;
                        final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfoTask task, AudioItem info, DownloadResult result) {
                                trackInfoTags = info;
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };
                        // An asset path is prefixed with the playlist's folder when that folder is
                        // set. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                final AssetFileDescriptor assetFD = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(
                                                    Audio589618.this,
                                                    getString(R.string.track_metadata_status_could_not_be_retrieved, item.uri),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other file is read through a StreamInfoTask on its URI.
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(
                                    Audio589618.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Binds the playback and cache services, registers the four local receivers, and refreshes the
     * seek bar. The player type is re-read on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The flags prevent a second bind while one is connected or still pending.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            final Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Playback service events: state, now-playing text, position, track change and error.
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager events: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio589618.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Cache service events: status change, cache loaded and error.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * and unbinds both services. Both unbinds also run when a bind is only pending, because every
     * bindService call must be paired with an unbind.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio589618_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            cacheBindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping the cached title and seek bar makes the next setTitle and updateSeekBar look
        // the views up again.
        titleView = null;
        seekBar = null;
        // The spinner is stopped and its pending-start flag cleared.
        stopRefreshSpinner();
    }

    /**
     * Cancels any track-info lookup and drops the service reference and the blinker before the
     * superclass is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable playlist the ad refreshes. If the manager reports EXPANDED
        // the playlist is expanded again; if it reports SAVED, the JSON copy is loaded with a
        // 24-hour max age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio589618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistCache(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row, player state and current track are written before the
        // activity can be stopped.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The request code is the context menu group. Grant result 0 is PERMISSION_GRANTED, and groups
     * 1, 2 and 3 map to types 1, 2 and 4. Whatever the outcome, the pending group and index are
     * cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    // pendingRingtoneType holds the track index saved by
                    // checkStoragePermissionThenSet, passed here as the position.
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingStorageRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any mode other
     * than ONE_TRACK or ALL_TRACKS checks the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item is present.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The repeat modes need a playlist before they count as handled.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // The share text comes from the service's now-playing text when it is prepared,
                // skipping empty or no_track text, and a remote current item's URI is appended.
                // Otherwise it comes from the playlist's current track, and as a last resort from
                // the app name.
                String label = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    label = buildTrackLabel(currentItem);
                }
                if (label.length() == 0) {
                    String stationName = AppInfo.getAppName(this, channelId);
                    label = getString(R.string.listening_to, stationName);
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the playlist, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load puts the content ad into the same layout as in onCreate.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Saves the group and track index, then checks the storage permission (0 means granted). If it
     * is missing, a rationale dialog or the system request follows, with the group as request
     * code. If it is granted, the ringtone is set at once and the pending values are cleared.
     */
    private void checkStoragePermissionThenSet(final int requestCode,
                                               final int type) {
        pendingStorageRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the group stored above.
                                        ActivityCompat.requestPermissions(Audio589618.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingStorageRequestCode);
                                        break;
                                    // Declining or dismissing the rationale drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingStorageRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingStorageRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingStorageRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        requestCode);
            }
        } else {
            // Group 3 becomes type 4, matching the alarm entry in getRingtoneTypeName; unknown
            // groups set nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(type, 1);
                    break;
                case 2:
                    setRingtoneFromItem(type, 2);
                    break;
                case 3:
                    setRingtoneFromItem(type, 4);
                    break;
                default:
                    break;
            }
            pendingStorageRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Saves the group and index and asks for confirmation. On OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int type) {
        pendingStorageRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingStorageRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingStorageRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingStorageRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, told apart by the which argument; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands our playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local index moves, and the list redraws to show the new selection.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The shuffle indicator toggles between sequential and shuffle, with a toast
                // naming the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                final Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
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
     * Writing system settings needs a runtime grant only from Android M on; earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * True also when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as phoneless.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value Environment uses for mounted external storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * False while the cache service is unbound or the path is empty. Otherwise it checks for a file
     * of that name in the cache service's directory.
     */
    private boolean isCachedFile(final String path) {
        return audioCacheService != null && path != null && path.length() > 0 && (new File(audioCacheService.getDirectory(), path)).exists();
    }

    /**
     * readSavedRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Maps the types 1, 2 and 4 used by setRingtoneFromItem to their display names; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Builds title, then a parenthesised list of whichever of artist, album and year are present,
     * then the URI for remote items, all wrapped in the listening_to text. For example, title
     * "Song", artist "Ann" and album "Blue" on a local file give "Song (Ann, Blue)". An item
     * without a title uses its URI alone.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                label = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else if (hasYear) {
                            label += year;
                        }
                    }
                    label += ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist accepts as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        final String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Fetches the seek bar and syncs it, the times, the title and the play/pause buttons with the
     * service. When the service is not playing this playlist, everything is reset to a disabled
     * bar, "0:00" times and the no_track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, or the
                    // current text is missing or no_track, so a title set by a broadcast is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    String timeLabel = "0:00";
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // TimeFormatter turns the service position into the label. A position of
                        // -1 gives progress 0 and "0:00", and the same rule applies to the
                        // duration below.
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeLabel);
                    timeLabel = "0:00";
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeLabel = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeLabel);
                    if (audioService.isPlaying()) {
                        // While playing, the one-second progress loop is started.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each call. Only user drags count, and the
                // service seeks only when it plays this playlist, though the label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // The controls are reset and the blinking stopped; the list redraws so no row
                // shows a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                final String noTimeText = "0:00";
                setCurrentTime(noTimeText);
                setTotalTime(noTimeText);
                setTitle(getString(R.string.no_track));
                showCurrentTime();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text for state saving, then finds the title view lazily; while the view is
     * missing only the text is kept.
     */
    private void setTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The current-time and total-time views are looked up once and cached; a missing view leaves
     * the text unset.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the current-time label visible.
     */
    private void showCurrentTime() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored.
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
     * Callback from the lookup tasks. The task and pending item are dropped at once, and the
     * dialog swap runs on the UI thread. There the progress dialog is removed and the info filled,
     * the scroll reset, and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned nothing, compared by identity with the shared
                    // empty result, is remembered so hasNewBadHtml skips it next time.
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With metadata, the title becomes the item title, two line breaks and the server's song
     * title. The status block lists online state, current listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year come from a file's tags, if any; empty values keep
     * those sections hidden.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult info) {
        // Tags are read and cleared, so a later stream lookup cannot reuse them.
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        String status = "";
        // Server info, when present, adds the song title below the track title after two line
        // breaks and builds the five-line status block. Without it the status stays empty and its
        // section is hidden.
        if (info != null && info != DownloadResult.empty()) {
            final String LINE_SEP = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEP + LINE_SEP + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            status = "";
            // A status of 0 reads as offline; any other value reads as online.
            status += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += LINE_SEP;
            status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status += LINE_SEP;
            status += getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += LINE_SEP;
            status += getString(R.string.metadata_max_listeners, info.maxListeners);
            status += LINE_SEP;
            status += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = status;
        trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
        trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI that differs from the last stream that gave no metadata.
     */
    private boolean hasNewBadHtml(final String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each when the mode is
     * SHUFFLE. The service's playlist is reshuffled only when its order differs from ours, so a
     * shared object is not shuffled twice. The mode is stored as "PLAYLIST_MODE" with a
     * synchronous commit.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? (!p.hasSameOrder(playlist)) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential shows the shuffle icon in the secondary colour; shuffle keeps the current icon
     * and tints it with the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the playlist, updates the indicator, and stores the mode
     * as "REPEAT_MODE" with a synchronous commit before any toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary colour; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * newColor -1 asks for the toolbar theme's primary colour, and any other value becomes the
     * accent. The secondary colour is derived from the theme and the accent, or equals the accent
     * without a toolbar theme. Play, pause, previous, next, the title and both times take the
     * accent; shuffle and repeat take the secondary colour.
     */
    private void applyThemeColors(final int newColor) {
        int color = newColor;
        if (color == -1) {
            // If no toolbar theme resolves, the accent keeps its previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    accentColor);
            secondaryColor = color;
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
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(accentColor);
        }
    }

    /**
     * Selects the index, then looks the item up through the adapter, so an index the adapter does
     * not cover plays nothing. The playlist and a play intent go to the service. A missing binding
     * is requested again; otherwise the seek bar is synced.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next setTitle look the view up again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // The same play intent doubles as the bind intent.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only while playing this playlist; otherwise play shows.
        final boolean showPause = (isPlaying && isPlayingThisPlaylist());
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
     * Publishes a fresh expander playlist with this screen's id, modes and owner through the
     * manager's static slot. It then starts EXPAND with the resource array ids, the JSON file name
     * and save-after-expanding, and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.SylaTia.Audio589618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589618_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio589618/playlist_17";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeOrDefault();
        playlistExpander.repeatMode = getRepeatModeOrDefault();
        playlistExpander.ownerClassName = getClass().getName();
        Audio589618_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589618_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589618_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589618_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589618_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589618_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * With the refresh item present, its action view expands as the spinner. Without it, the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean issueAction = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            issueAction = false;
        }
        refreshSpinning = issueAction;
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Autoplay runs only when the service is stopped, or is paused on another
     * playlist; && binds tighter than || here. autoPlayTrack is consumed in every case, but
     * autoPlayPending is cleared only when one of the two autoplay branches ran.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener and gives it the cache service, which may still be null at that point.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio589618
            ));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // The saved first visible row is restored on every refresh.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Updates the controls from the playback service's local broadcasts, and ignores them all
     * while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; valueOf throws for an
                // unknown name and for null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, resets the time to "0:00" and shows the
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time and blanks a real title, but keeps no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused swaps in the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows, since they show the playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra drives both the bar and the time label, defaulting
                    // to 0.
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. A real title received while the service
                // is stopped, and after a real title, is shown as blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the title update; its message replaces the title when present.
            if (!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SylaTia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot, and the SAVE intent names the JSON file
     * to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.SylaTia.Audio589618.PlaylistManager.action.SAVE",
                null,
                this,
                Audio589618_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589618_playlist.json");
        Audio589618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON copy no older than the given age. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistCache(final long maxAgeMillisecs) {
        final Intent intent = new Intent(
                "com.SylaTia.Audio589618.PlaylistManager.action.LOAD",
                null,
                this,
                Audio589618_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589618_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Checks external storage, the playlist, the item and its kind in turn, showing a toast for
     * each failure. A valid file item is passed with its folder and type to SetRingtoneService;
     * live streams are refused.
     */
    private void setRingtoneFromItem(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone type 1 needs a phone; notification and alarm sounds work
                        // without one.
                        if (hasPhoneService()
                                || type != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void restoreListPosition() {
        // The list position lives in this activity's private preferences under "listIndex",
        // defaulting to the top.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, such as no fully visible row, is stored as 0. The playlist's player
            // state and current track are saved alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in the shared "com.SylaTia.AudioActivity" preferences
        // file, apart from the list position.
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same fallback chain as the repeat mode; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Repaints both indicators from the current modes.
     */
    private void applyModes() {
        final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
        updateShuffleIndicator(shuffleMode);
        final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        updateRepeatIndicator(repeatMode);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            final String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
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
        // The activity is set before execute, since doInBackground and onPostExecute read the
        // playlist, services and list through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SylaTia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours and is
     * synced with the service, and a missing cache triggers an expansion. An expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or has this same one, and only then does the service receive the new
                // playlist.
                boolean currentTrackPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The manager publishes its result through the static slot, not in the broadcast.
                final Playlist p = Audio589618_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes override those read from the JSON copy.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    applyModes();
                    // The loaded playlist is saved straight back after merging.
                    savePlaylist();
                    if (currentTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused track of this playlist resumes the blinking time after the swap.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            } else if ("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentTrackPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist p = Audio589618_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    applyModes();
                    if (currentTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if (!"com.SylaTia.Audio589618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio589618.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here. An ERROR_EXPANDING status stops the spinner; a status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                final String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Hands the given playlist to the service, keeping the service's current track selected
    private void mergePlaylist(final Playlist source) {
        if (audioService != null && source != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's playlist differs from ours, the source must be the same
                // playlist by isSamePlaylist, or the service keeps its own. The service's current
                // item is then found in the source, first by item and then by URI.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(source)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // the service reports as current.
                    if (currentIndex == -1
                            || (!AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))) {
                        currentIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = source.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = source.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index that is not found, or is out of range, leaves the source's own
                    // selection.
                    if (source.isValidIndex(currentIndex)) {
                        source.setCurrentIndex(currentIndex);
                    }
                }
                // The source takes the service's playback state, so the list can show it.
                source.playerState = audioService.getState();
            }
            audioService.setPlaylist(source);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks each playlist entry in the cache against the files in the cache directory off the UI
     * thread, and marks the service's current track as playing, streaming or paused. It returns
     * whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio589618 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... p) {
            boolean modified = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null
                    && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                // With a playback service the loop also starts queued downloads and updates play
                // states; without one the loop below only checks files.
                if (activity.audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is the comparison target,
                    // so no track of this playlist counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // Each pass checks isCancelled, so a new sync or onStop ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci =
                                        activity.audioCacheService.getItem(uri);
                                // A kept entry loses the flag when storage is unreadable or its
                                // file is gone. A DOWNLOADED entry becomes kept when its file
                                // exists, and reverts to NONE otherwise.
                                if (ci.downloaded) {
                                    boolean available = (storageReadable && activity.isCachedFile(ci.fileName));
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = (storageReadable && activity.isCachedFile(ci.fileName));
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads start only when StorageState.isWritable()
                                // returned true, and only for cacheable, non-live items.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!(playingThis && current))) {
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (playingThis && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states and
                    // queued downloads stay as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci =
                                        activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    boolean available = (storageReadable && activity.isCachedFile(ci.fileName));
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = (storageReadable && activity.isCachedFile(ci.fileName));
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task does not touch the list, and an unchanged cache does not redraw it.
            if ((!isCancelled()) && modified.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
