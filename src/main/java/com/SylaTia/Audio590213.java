/*
 * Builds a track list from bundled resource arrays, shows it in a RecyclerView and lets the user
 * play, download and set tracks as system sounds, keeping the screen in step with a bound
 * AudioService and AudioCacheService. onCreate either builds the list directly or, for expandable
 * lists, asks Audio590213_PlaylistManager to load or expand it. The manager's broadcasts later
 * swap the finished list in through attachPlaylistToService and refreshList. onStart binds both
 * services and registers four local receivers, and onStop saves the list, unbinds and unregisters
 * them, so service-driven updates arrive only between those two calls. Context menu rows put the
 * action in the group id and the track index in the item id. Saving a track as a ringtone,
 * notification or alarm sound runs through a write-settings check and a storage permission
 * request, with pendingPermissionRequest and pendingPermissionType carrying the choice across each
 * round trip and across recreation.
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
 * Playlist screen for one bundled audio list. It binds to AudioService for playback, follows its
 * state through local broadcasts, and asks the playlist manager service to load, expand and save
 * the list file "Audio590213_playlist.json". The activity's playlist and the service's playlist
 * are separate until isSamePlaylist says they are the same list, and every transport control checks that
 * first.
 */
public class Audio590213 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getThemeId, and both share actions pass
     * it to AppInfo.getAppName for their fallback text.
     */
    int sourceIndex = -1;

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once per id and onPrepareDialog
     * refreshes it on every show, which for PROGRESS_DIALOG is where the track info fetch starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog and read for
     * its scroll offset in onSaveInstanceState; null until the dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved with the instance state and
     * reapplied by a posted scroll in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, written by showTrackInfo and kept in the instance state
     * so a recreated activity can rebuild the same dialog; a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched; set before PROGRESS_DIALOG is shown and cleared by
     * showTrackInfo or a cancel. It is saved as a parcelable, and a non-null restored value makes
     * onCreate load the list with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, if any; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags handed back by the asset or stream info task; showTrackInfo reads it once and clears it
     * before posting, so a later fetch starts without them.
     */
    private AudioItem trackInfoTags;

    /**
     * Uri of the last live stream whose info came back empty; isHtmlChanged then makes a request
     * for that same uri skip the network fetch and show the empty info straight away.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button and by cancel, and
     * saved so onPrepareDialog fills the view only while it holds.
     */
    boolean showingTrackInfo;

    /**
     * Set in onServiceConnected from the binder; every use checks it for null because it stays
     * null until the bind completes.
     */
    private AudioService audioService;
    /**
     * bindRequested is set before bindService so onStart does not bind twice while the connection
     * is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Same pattern as the playback service fields, for the download cache service;
     * onServiceDisconnected nulls the reference.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private AdController currentLoader;

    /**
     * layoutManager supplies the first fully visible row for saveListPosition and scrolls back to
     * it in restoreListPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Audio590213.AudioServiceReceiver audioServiceReceiver;

    /**
     * The activity's own list. onServiceConnected replaces it with the service's instance when
     * isSamePlaylist matches, and the playlist manager broadcasts replace it with the loaded or
     * expanded list.
     */
    private Playlist playlist;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only on a
     * fresh start and consumed once, in onServiceConnected or in refreshList, whichever runs with
     * a bound service first; autoPlayPending asks for track 0 at the same points.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the list goes
     * through the manager's load, expand and save requests; otherwise onCreate builds it directly
     * and onStop does not save it.
     */
    private boolean playlistExpandable;

    /**
     * Gate the context menu entries and the share action; onContextItemSelected checks the first
     * four again, so a disabled entry that still fires is consumed without effect.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * needsRefresh keeps the refresh item in the options menu. refreshAnimating records an
     * animation asked for before the menu exists, so onCreateOptionsMenu can start it once
     * refreshMenuItem is found.
     */
    private boolean needsRefresh;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    private PlaylistManagerReceiver playlistReceiver;
    private Audio590213.SetRingtoneReceiver ringtoneReceiver;
    private Audio590213.AudioCacheServiceReceiver cacheReceiver;
    private Audio590213.CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Views are looked up lazily and cached; onStop clears the title and seek bar references so
     * they are found again after the next start.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    /**
     * Tint colours; applyThemeColors replaces both in onCreate and again when the toolbar swatch
     * arrives. accentColor marks active controls and themeColor marks idle shuffle and repeat
     * icons.
     */
    private int accentColor = -536870913;
    private int themeColor = -536870913;
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Flipped on every blink tick to alternate the elapsed time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it, such as the info dialog
     * updates from task callbacks, runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved with the
     * instance state and compared with the no_track string to decide when the title may be
     * replaced.
     */
    private String statusText;

    private static boolean sStatic = true;
    /**
     * Answers isParentReachable.
     */
    private static AndromoActivity.ParentChecker sCompat = new AndromoActivity.ParentChecker();

    /**
     * Request code of a pending set-as-sound choice (1 ringtone, 2 notification, 3 alarm, as the
     * context menu groups) and the track index it applies to; -1 means none. Both survive the
     * system settings screen and recreation through onActivityResult and the instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index such as -1 is ignored before playTrack runs.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry puts its action in the group id and the track index in the item id, and
     * onContextItemSelected dispatches on those two numbers. An invalid index or missing list
     * yields an empty menu; a null item still gets the sound and share entries but no track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || (!playlist.isValidIndex(index))) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as hasTelephony reports it.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // A remote file can be downloaded (and played), its download cancelled while it runs, and
        // the downloaded file deleted.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Without a bound cache service the state reads as NONE and isDownloaded is never
            // asked, so both download entries are offered.
            final CacheItem.CacheState cacheState = (audioCacheService != null)
                    ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590213_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sCompat.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system write
     * settings screen. The grant is read from canWriteSettings, not from resultCode; when granted,
     * saveAsSound resumes the stored choice, which may still ask for storage permission, and when
     * refused the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    saveAsSound(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons by view id. Play, pause and stop go to the service as start
     * intents; previous and next move the service only when it holds this list, and otherwise just
     * move the local cursor and redraw the rows so the highlight changes without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service even when the service held another
                // one, and restarts from the list's current index, or 0 with no list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // An action plus an explicit service class; with a null data uri the action is the
                // only routing key inside the service.
                final Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns it off.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                final String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                final String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    final String repeatSingleToastText =
                            getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatSingleToastText);
                    break;
                case ONE_TRACK:
                    final String repeatAllToastText =
                            getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllToastText);
                    break;
                case ALL_TRACKS:
                    final String repeatOffToastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatOffToastText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action chosen in
     * onCreateItemContextMenu. Each known group returns true even when its guard fails, so the
     * event is consumed; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        final int contextItemId = item.getItemId();
        if (contextItemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Setting a system sound first needs write-settings access; without it the choice
                // is stored and the user is sent to the settings page, and onActivityResult picks
                // it up afterwards.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(1, contextItemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, contextItemId);
                        return true;
                    }
                } else {
                    return true;
                }
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(2, contextItemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, contextItemId);
                        return true;
                    }
                } else {
                    return true;
                }
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(3, contextItemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, contextItemId);
                        return true;
                    }
                } else {
                    return true;
                }
            // Shares a text line for the track; when describeTrack yields an empty string the app
            // name from sourceIndex is used instead.
            case 4:
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (this.playlist != null) {
                        final AudioItem sharedItem = this.playlist.getItem(contextItemId);
                        if (sharedItem != null) {
                            String text = describeTrack(sharedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.sourceIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                    return true;
                } else {
                    return true;
                }
            // Only records the track and shows the progress dialog; onPrepareDialog then starts
            // the fetch that matches the track's kind.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }

                return true;
            // Download and play: the cache service downloads the file and then fires a
            // PendingIntent that plays the track. That intent carries the list id, the manager's
            // action prefix, the title and a second PendingIntent that reloads
            // "Audio590213_playlist.json", which the service can use to rebuild the list.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream())) {
                        // Fresh request codes from IdGenerator.next keep the two PendingIntents
                        // apart, since Android treats PendingIntents whose intents differ only in
                        // extras as the same unless the request code differs.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlistCopy = this.playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent(
                                "com.SylaTia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                                contextItemId);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            playIntent.putExtra(
                                    "com.SylaTia.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        playIntent.putExtra(
                                "com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590213_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra(
                                    "com.SylaTia.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio590213_PlaylistManager
                                .createLoadIntent(this, "Audio590213_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra(
                                "com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With a bound cache service the download is asked for directly;
                            // otherwise the same request, with the autoplay flag and play intent,
                            // goes out as a DOWNLOAD start intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.SylaTia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.SylaTia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.SylaTia.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            // Plain download without autoplay; live streams and items that are not cacheable are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.SylaTia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.SylaTia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.SylaTia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            // Needs a bound cache service; without one the cancel does nothing.
            case 13:
                if (this.playlist != null && (this.audioCacheService != null)) {
                    audioItem = this.playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            // Both play groups start the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(contextItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Acts only when the service holds this same list and the index is its current track.
            // Auto-resume is turned off before the pause is sent.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && this.playlist.isCurrentIndex(contextItemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }

                return true;
            // Same guard as the pause group, but sends the stop action.
            case 17:
                if (this.audioService != null && this.playlist != null
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && this.playlist.isCurrentIndex(contextItemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }

                return true;
            // When the track belongs to the service's list, it restarts at 0. With a cache
            // service, its stored position is also set to 0. The rows are redrawn only if one
            // of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playlistChanged = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && (this.playlist.isCurrentIndex(contextItemId))) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(contextItemId), 0);
                        }

                        playlistChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(contextItemId), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            // Removes a downloaded file, directly through the bound cache service or with a DELETE
            // start intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem cachedItem = this.playlist.getItem(contextItemId);
                    if (cachedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(cachedItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.SylaTia.extra.FROM_URI", cachedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Views and listeners are set up first, then the saved state is read, then the list is built
     * or requested, since the list source depends on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590213_activity_title);

        // Inflates the control bar into its stub; if inflation yields nothing the stub is hidden.
        ViewStub airplayStub = findViewById(R.id.music_controls);
        if (airplayStub != null) {
            airplayStub.setLayoutResource(R.layout.music_controls);
            airplayStub.setInflatedId(View.NO_ID);
            final View inflated = airplayStub.inflate();
            if (inflated == null) {
                airplayStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as the result is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppInfo.getThemeId(this);
        }

        // Becomes true when a restored state still had a track info fetch in progress.
        boolean reloadTrackInfo = false;
        // Restores the dialog, title, refresh and permission state written by onSaveInstanceState;
        // the keys must match those written there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reloadTrackInfo = (this.pendingTrackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // A load already running in the manager is not started twice. Otherwise this branch
        // chooses between a manager-driven list and one built inline from the resource arrays.
        if (!Audio590213_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio590213_track_types,
                            R.array.Audio590213_track_files);

            if (this.playlistExpandable) {
                this.needsRefresh = true;

                // The maximum age is 0 when the info dialog was showing or being fetched, and
                // 1000*60*60*24 = 86,400,000 ms, one day, otherwise.
                final long interval = (this.showingTrackInfo || reloadTrackInfo) ? (0)
                        : ((1000 * 60 * 60) * 24);
                loadPlaylist(interval);
            } else {
                // A list that cannot be expanded is built here from the track arrays, tagged with
                // the class name as its id and the stored modes, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio590213/playlist_21";
                final Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio590213_track_files,
                        R.array.Audio590213_track_titles,
                        R.array.Audio590213_track_descriptions,
                        R.array.Audio590213_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            }
        } else {
            // With saved state the flags were already restored; only a fresh start must compute
            // them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio590213_track_types,
                                R.array.Audio590213_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown; when the menu does not exist yet
            // this only records the request.
            if (Audio590213_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation is recorded at creation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Both info dialog buttons and its cancel clear showingTrackInfo so the dialog is not
     * restored. Cancelling the progress dialog stops a running fetch, forgets the track and
     * removes the dialog so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action with its icon when enabled and removes it otherwise. The refresh item
     * stays only when needsRefresh is set, and an animation requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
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

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and stops the blink timer; audioService is only dropped here,
     * since unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Goto current track only shows a toast, refresh saves the scroll position and re-expands the
     * list, and share builds its text from the service's now-playing text when it is prepared,
     * otherwise from the local current track, falling back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentTrack = this.audioService.getCurrentItem();
                    // For a remote track the uri follows the text after one space, or stands alone
                    // when there is no text.
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(this.playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.sourceIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also sees the item after
            // the mode changes; the repeat cases count as handled only when a list exists.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For the info dialog each optional section, with its heading and divider, is shown only when
     * its text is non-empty. For the progress dialog this is where the fetch starts, chosen by the
     * kind of track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    // The title section is always shown, with the track_has_no_title string when
                    // the title is empty.
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View titleView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // description and has a content height to move within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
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
        } else if (id == PROGRESS_DIALOG) {
            // Live streams use MetadataTask unless their uri is lastBadHtml, assets use
            // AssetInfoTask on a file descriptor and other tracks use StreamInfoTask; every path
            // ends in showTrackInfo.
            final AudioItem track = this.pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isHtmlChanged(track.uri)) {
                        this.pendingTrackInfoItem = track;
                        final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                showTrackInfo(track, result);
                            }
                        };

                        final MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = track;
                    final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        // Only the asset and stream paths keep the returned tags; the live stream
                        // callback ignores them.
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(track, result);
                        }
                    };
                    if (track.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = track.uri;
                            // Assets sit under the list's folder when it has one; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the state is cleared and empty info
                            // is shown on a later handler turn, so the progress dialog still
                            // closes.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending track the progress dialog is removed on a later handler turn
                // rather than inside its own prepare call.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * getShuffleMode and getRepeatMode read the stored preferences first, so the checked entries
     * follow the last saved choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selectedId;

        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem subItem = subMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem subItem = subMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes saveAsSound passes, one per sound type; on a grant the
     * stored track index is set as that type. Any result, granted or not and including codes
     * handled by the superclass, clears the pending choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * For manager-driven lists only: after coming back the ad refreshes and the manager's status
     * decides the action. EXPANDED triggers a new expansion, SAVED a load with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio590213_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestCode", this.pendingPermissionRequest);
        outState.putInt("PendingRingtoneType", this.pendingPermissionType);
    }

    /**
     * Binds both services once per start and registers the four receivers, each guarded by a null
     * check that mirrors onStop. updatePlaybackUi runs before any connection completes, so the
     * screen starts idle and onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            final Intent bindIntent = new Intent("com.SylaTia.audio.action.START",
                    null,
                    this, AudioService.class);
            bindIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new Audio590213.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new Audio590213.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio590213.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.cacheReceiver = new Audio590213.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-driven list, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops the cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is written back only for manager-driven lists, and not while the manager is
        // still saving.
        if (this.playlistExpandable && !(Audio590213_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService runs also while a bind is still pending, since bindRequested alone counts.
        if (this.serviceBound || this.bindRequested) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 means none was found and the control bar keeps its background; the
     * accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (Build.VERSION_CODES.M); older
     * versions return true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : (true);
    }

    /**
     * Builds "title (artist, album, year)" and then the uri for remote tracks. With title "Song",
     * artist "A" and year "1999" it gives "Song (A, 1999)". With no title it uses the uri alone,
     * or an empty string, without tags. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            text = currentItem.title;
            if (text == null || text.length() <= 0) {
                text = currentItem.uri;
                if (text != null && text.length() > 0) {
                    text = currentItem.uri;
                } else {
                    text = "";
                }
            } else {
                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the choice, then checks external storage write permission. Without it the user
     * either sees an explanation first or is asked directly, with requestCode as the permission
     * request code, and onRequestPermissionsResult finishes the job. With it, the code maps to a
     * RingtoneManager type; codes other than 1 to 3 only clear the choice.
     */
    private void saveAsSound(int requestCode, int itemIndex) {
        boolean shouldShowRationale;

        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590213.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                return;
            }
        }

        switch (requestCode) {
            case 1:
                setAsSoundType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSoundType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundType(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Asks the manager to load "Audio590213_playlist.json" with allowedAge as the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long allowedAge) {
        final Intent loadIntent = new Intent(
                "com.SylaTia.Audio590213.PlaylistManager.action.LOAD",
                null, this, Audio590213_PlaylistManager.class);
        loadIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590213_playlist.json");
        loadIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                allowedAge);
        startService(loadIntent);
    }

    /**
     * Called from the task callbacks; the task and track references are cleared at once and all
     * dialog work is posted to the handler. The title gains the stream's song title after a blank
     * line when one is present, and the statistics block lists status, listeners, peak, maximum
     * and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        final AudioItem tags = this.trackInfoTags;
        this.trackInfoTags = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String title;
                    String info;
                    // == compares references, so a result counts as empty only when it is null or
                    // the very object DownloadResult.empty() returns.
                    if (result == null || result == DownloadResult.empty()) {
                        title = item.title;
                        info = "";
                    } else {
                        final String separator = System.getProperty("line.separator");

                        title = result.getSongTitle().length() > 0 ? item.title + separator
                                + separator + result.getSongTitle() : item.title;

                        info = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // The info dialog gets the title, the statistics text, the file tags, if any,
                    // and the description. Missing tags are emptied so values from an earlier
                    // track do not show.
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream with no result is remembered in lastBadHtml, so asking again
                    // for the same uri skips the network fetch.
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when switching on, and to the service's
     * list, which is shuffled only when its order differs from the local list's or there is no
     * local list. The mode is stored under "PLAYLIST_MODE" with commit, which writes
     * synchronously, and a toast shows when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (this.audioService != null) ? (this.audioService.getPlaylist()) : (null);

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!currentPlaylist.hasSameOrder(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent and keeps the current drawable; other modes set
     * the plain shuffle drawable in the theme colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the service first, then the local list, the icon and the stored "REPEAT_MODE" value;
     * the service gets the mode even when no list is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. In the ALL_TRACKS case the second
     * setColorFilter replaces the first, so the accent tint is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The buttons count as playing only when the service also holds this list; exactly one of play
     * and pause is visible afterwards.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the file name under the cache service's directory; false when the service is not
     * bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getDirectory(), path).exists();
    }

    /**
     * False for a null uri or the uri stored in lastBadHtml, true otherwise.
     */
    private boolean isHtmlChanged(String htmlUrl) {
        if (htmlUrl == null || htmlUrl.equals(this.lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the choice and asks for confirmation. OK opens the system write settings page for the
     * package with request code 50; Cancel and a dismissal clear the stored choice.
     */
    private void requestWriteSettingsPermission(int requestCode, final int pendingPermissionType) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = pendingPermissionType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                Audio590213.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        Audio590213.this.pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The background pass reads the activity's list and services through this reference.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Carries the current track and player state over to the given playlist and hands it to the service.
    private void attachPlaylistToService(Playlist incomingPlaylist) {
        if (this.audioService != null && incomingPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                // When the service plays a list other than the current one, the new list is taken
                // only if isSamePlaylist matches it to the service's list. Otherwise the service keeps
                // its own list.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(incomingPlaylist)) {
                        return;
                    }

                    // The service list's current index is kept if it still points at the service's
                    // current item; otherwise that item is looked up in the incoming list, first
                    // by indexOf and then by uri. For example a service playing the item whose uri
                    // sits fourth in the incoming list gives index 3.
                    int playlistIndex = currentPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = incomingPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the incoming list's own current index.
                    if (incomingPlaylist.isValidIndex(playlistIndex)) {
                        incomingPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The player state is copied only when the service already had a list.
                incomingPlaylist.playerState = this.audioService.getState();
            }

            // Reached unless the early return above applied; the service takes the incoming list
            // and its retry counter is reset.
            this.audioService.setPlaylist(incomingPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so repeated messages replace the text on screen instead of queuing one
     * toast after another.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the accent comes from the primary colour of the toolbar theme; with no toolbar
     * theme the previous accent stays. The idle colour is the toolbar theme's secondary colour
     * with the accent as fallback. Transport buttons and time labels take the accent and the
     * shuffle and repeat icons the idle colour until their update methods retint active modes.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        int themeColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        this.themeColor = themeColor;

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks that external storage is mounted, the list exists, the index is valid and the track
     * is not a live stream; each failure shows its own toast. On success SetRingtoneService gets
     * the item, the list's folder and the type, and reports back through RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSoundType(int itemIndex, int ringtoneType) {
        AudioItem audioItem;

        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(itemIndex) ? playlist
                        .getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds go ahead without
                        // it.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent
                                    .putExtra(
                                            "com.SylaTia.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            ringtoneIntent
                                    .putExtra(
                                            "com.SylaTia.SetRingtoneService.AUDIO_FOLDER",
                                            this.playlist.folder);
                            ringtoneIntent
                                    .putExtra(
                                            "com.SylaTia.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(
                                    this,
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
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor and reads the item from the adapter at the same index; without a
     * bound service nothing else happens. Otherwise the service takes this list, auto-resume is
     * turned off and the track starts, and the cached title view is dropped so the next title
     * update looks it up again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentPlay.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                startService(intentPlay);

                this.trackTitleView = null;

                // If not bound yet, the play intent is reused to bind so onServiceConnected
                // updates the screen; otherwise the screen is updated now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intentPlay, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException;
     * callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }

        return getString(typeResId);
    }

    /**
     * statusText is updated even when no title view exists, so later checks against no_track still
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stores a list built without tracks, carrying the name, id and modes, as the manager's last
     * list, then sends EXPAND with the resource ids of the four track arrays and asks the manager
     * to save the result to "Audio590213_playlist.json". The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.SylaTia.Audio590213.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio590213_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio590213/playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        final Playlist playlist = expander.build();
        Audio590213_PlaylistManager.setLastPlaylist(playlist);
        expandIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590213_track_files);
        expandIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590213_track_titles);
        expandIntent
                .putExtra(
                        "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio590213_track_descriptions);
        expandIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590213_track_types);
        expandIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590213_playlist.json");
        expandIntent
                .putExtra(
                        "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with the cache service, and later only swaps its list; the
     * scroll position is then restored. With a bound service, a pending autoplay starts only when
     * the service is stopped, or paused on a different list, and the request is dropped either
     * way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView
                    .setAdapter(
                            new PlaylistAdapter(
                                    this, this,
                                    this, this.playlist,
                                    R.layout.audio_list_row_audio590213));
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean samePlaylist = (this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist()));
                    // For example autoPlayTrack 2 with the service stopped plays track 2; with the
                    // service paused on this same list nothing plays, and autoPlayTrack still
                    // returns to -1.
                    if ((this.audioService.isStopped() || ((this.audioService.isPaused()) && (!samePlaylist)))) {
                        playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    final boolean samePlaylist = (this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist()));
                    if ((this.audioService.isStopped() || ((this.audioService.isPaused()) && (!samePlaylist)))) {
                        playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Modes live in the named "com.SylaTia.AudioActivity" file, apart from getPreferences, which
     * holds this activity's scroll position and track.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.SylaTia.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored value wins whenever getPrefs returns preferences, since loadRepeatMode then
     * returns it or OFF; the list and service are consulted only if getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            loadedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return loadedMode;
    }

    /**
     * Same as loadRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            loadedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return loadedMode;
    }

    /**
     * Scrolls to the saved first row, 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as in an empty list,
     * together with the list's player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same list by isSamePlaylist, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Counts a missing TelephonyManager as telephony present; only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshAnimating
     * stays true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean deferRefreshAnimation = true;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferRefreshAnimation = false;
        }

        this.refreshAnimating = deferRefreshAnimation;
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request in every case.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only when the service holds this
     * list. For a prepared track it sets the range to the duration, shows position and total time,
     * with -1 shown as 0:00, and starts the one-second progress loop while playing. Otherwise the
     * controls reset to 0:00 and no_track and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet or
                    // the current text is null or no_track, so a title set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1) ? (TimeFormatter.format(duration)) : ("0:00");
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this list; the elapsed label
                // follows the thumb either way, and changes made in code are filtered out by
                // fromUser.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to save it to "Audio590213_playlist.json";
     * the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.SylaTia.Audio590213.PlaylistManager.action.SAVE", null,
                this, Audio590213_PlaylistManager.class);
        saveIntent.putExtra(
                "com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590213_playlist.json");
        Audio590213_PlaylistManager.setLastPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink timer and leaves the elapsed label visible; it does nothing when either the
     * timer or the cached label is null.
     */
    private void startBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the elapsed time label while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the label alternates
            // between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position, shows 0:00 for -1, and posts itself again after 1000 ms only while the
     * service is playing, so the loop ends once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * The binder's serviceReference gives the service, which is null-checked before use. The
     * screen refreshes and the blink starts for a paused copy of this list. A service holding the
     * same list has its instance adopted, so the activity and the service share position and
     * state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy clears
            // it.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A service with no list or an empty one is given this list without starting playback.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A pending autoplay runs here without the stopped-or-paused check that
                // refreshList applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    /**
     * On connect the shared "audio_cache.dat" is loaded, then this list's "Audio590213_cache.dat"
     * is opened, the adapter gets the service and a sync starts. A disconnect clears the reference
     * and the loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
            currentLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio590213_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }
    };

    // Brings the cache entries of the playlist tracks in line with the files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio590213 activity;

        /**
         * Walks every track until cancelled. Downloaded marks are checked against readable storage
         * and the file on disk; with the playback service bound it also starts queued downloads,
         * stops stale PLAYING or STREAMING marks and marks this list's current track as STREAMING,
         * PLAYING or PAUSED. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            final Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (activity.audioService != null) {
                    // playing means the service holds this list; when it does not, the tracks are
                    // compared with AudioItem.empty() instead of the service's item.
                    boolean playing = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = playing ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry stays so only on readable storage with its file present.
                                // A completed download is marked so under the same condition and reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading on writable storage if the item
                                // may be cached. PLAYING or STREAMING marks on tracks that are not
                                // the current one become STOPPED.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // For the current track of this list the mark follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if ((playing) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the download marks are checked, and the
                    // continue statements skip entries that already match the disk, so
                    // cacheChanged is set only after a change. For example an entry marked
                    // downloaded whose file is gone gets setDownloaded false.
                    final int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean loadersChanged = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (loadersChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each row shows its track's download state, so the rows are redrawn on every cache
            // broadcast. A loaded cache is checked against the files on disk, and an error shows
            // its message, which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            final String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast((errorMessage != null) ? errorMessage
                        : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before replacing the list it decides whether the service should follow: true when the
     * service has no list or holds the old activity list. The loaded or expanded list then takes
     * the stored modes, is attached to the service and shown with its icons updated; a loaded list
     * is saved back, while an expanded one was saved by the manager on request.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            final String action = intent.getAction();
            boolean playlistChanged;
            if ("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // For example a service holding the old activity list gives true, so after the
                // swap the service is handed the new list.
                playlistChanged = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio590213_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case without the save; the spinner stops even when no
                // list came back.
                playlistChanged = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio590213_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.SylaTia.Audio590213.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.SylaTia.Audio590213.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                final String statusString = intent
                        .getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SylaTia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every playback broadcast is ignored unless the service holds this list. A state change
     * updates the buttons, title, blink and seek bar and then redraws the rows; position changes
     * move the seek bar, text changes set the title and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            AudioService.PlaybackState playbackState;
            String nowPlayingText;
            String errorMessage;

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or not a PlaybackState name.
                playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets progress before
                        // playback begins.
                        updatePlayButtons(true);
                        startBlinking();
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
                        updatePlayButtons(false);
                        startBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates apply only when a seek bar is cached; the position defaults to
                // 0.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.SylaTia.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                nowPlayingText = intent
                        .getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the player is stopped and the title is not
                // no_track, the new text is replaced by an empty title.
                if ((nowPlayingText == null)
                        || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    playbackState = audioService.getState();
                    if ((playbackState == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                errorMessage = intent
                        .getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
