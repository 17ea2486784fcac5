/*
 * Runs an audio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents, while AudioCacheService
 * handles downloads. onStart binds both services and registers four app-local broadcast receivers,
 * and onStop unbinds and unregisters them, so the receivers and the connection flags are live only
 * between those two calls. An expandable playlist goes through Audio589628_PlaylistManager, which
 * is driven by LOAD, SAVE and EXPAND intents, reports back by broadcast and passes playlists
 * through its static current playlist. Shuffle and repeat modes are stored in shared preferences
 * and copied to both the local playlist and the service's. Long-pressing a row offers a track info
 * dialog, setting the track as a system sound after permission checks, sharing, and cache
 * downloads.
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
 * Acts as the click listener for its control buttons and as the row click and row context menu
 * listener of PlaylistAdapter, so every playback command from this screen passes through onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio589628 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks it as not yet set. onCreate fills it once from AppInfo.getThemeId, and the share
     * paths pass it to AppInfo.getAppName when they need a fallback title.
     */
    int defaultColor = -1;
    /**
     * The playlist this screen lists. It stays null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected replaces it with the
     * service's own object when isSamePlaylist says both are the same list.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in the instance state and compared with R.string.no_track to decide whether the title still
     * needs a real track name.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Sound request waiting on a permission: 1, 2 or 3 for ringtone, notification or alarm. These
     * match the context menu group ids and are reused as the runtime permission request code; -1
     * means none. Both pending values survive recreation through the saved instance state.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1 when nothing is pending.
     */
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the current toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the enabled controls and for shuffle or repeat when on. applyToolbarColors replaces
     * this default from the toolbar theme or the palette.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when off; applyToolbarColors derives it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. After onStop it can therefore still
     * point at the last bound service while serviceConnected is false.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * True from bindService until onStop, so onStart does not issue a second bind while one is
     * pending or connected.
     */
    private boolean serviceBinding = false;
    /**
     * These feature switches all start true. The first four gate the ringtone, notification, alarm
     * and share context menu items and their handlers, and shareActionEnabled decides whether the
     * share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created with the activity, so it posts to the main thread. The track info code uses it to
     * change dialogs from task callbacks and from inside onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Filled in onCreate. onStart and onStop register and unregister all four receivers with it,
     * so every broadcast handled here is app-local.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Receives the AudioService binding requested by onStart or playTrackAt. It makes the service
     * and this screen agree on one playlist before the playback state is drawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder carries a reference to the service. A null result skips the playlist
            // hand-off below, because each later use is guarded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;

            // Draws the seek bar, times, title and play or pause state from the service at once,
            // before any broadcast arrives.
            updateSeekBar();

            // A service already paused on this playlist makes the current time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist()) {
                if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if ((blinker != null)) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds this same playlist, the local field adopts the
            // service's object, so index and mode changes made on either side are seen by both. If
            // the service holds none or an empty one, it is given the local playlist instead. A
            // different non-empty service playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                            // Every hand-off zeroes the retry count and turns auto-resume off, as
                            // playTrackAt does when it starts a track.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            // The adapter must list the adopted object, or the rows would keep
                            // showing the replaced playlist's current track.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // A track requested through the AutoPlayTrack intent extra is played once the
                    // service is available. It is then reset to -1, so a reconnection does not
                    // start it again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromBeginning = false;
                    } else if (startFromBeginning) {
                        playTrackAt(0);
                        startFromBeginning = false;
                    }
                }
            }

            // The icons are refreshed last, after the playlist fields above are settled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so code that tests
            // audioService for null still sees the old reference.
            serviceConnected = false;
        }
    };
    /**
     * Bound cache service and its state. cacheBound follows the connection, cacheBinding marks a
     * bind in progress, and onStop unbinds when either flag is set.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Receives the AudioCacheService binding started in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Loads the shared cache file first and then opens the file kept for this screen,
            // before the adapter and the sync read any entries.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589628_cache.dat");

            // An adapter created before the bind got a null cache service from refreshTrackList,
            // so it is handed the service now.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }

            // With the cache open, its entries are checked against the files on disk and against
            // the playback state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection clears the service reference, so the cache actions fall back to
            // starting the service with intents.
            cacheBound = false;
            audioCacheService = null;
            pendingLoad = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // Makes the current time flash while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Starts false, so the first run hides the current time and the next shows it again,
        // alternating as the blinker runs it. resetTitleBlink stops the blinker and forces the
        // view visible, so the time never stays hidden.
        private boolean state = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);

                state = !state;
            }
        }
    });
    /**
     * True when Playlist.isExpandable finds that the track resources need the playlist manager.
     * The playlist is then loaded or expanded through Audio589628_PlaylistManager, saved in onStop
     * and checked again in onRestart; otherwise onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service hand-off to start at track 0 when no autoPlayTrack is set. It is reset
     * to false after use.
     */
    private boolean startFromBeginning;
    private boolean retainingInstance;
    /**
     * Found in onCreateOptionsMenu only when needRefresh is set, otherwise null. The refresh
     * indicator expands or collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh indicator should be running but the menu item does not exist yet, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshProgressRunning;
    private int toolbarColor;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is shown. It is cleared by the dialog's OK button or by
     * cancelling, and saved across recreation together with the text fields below.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. It is read from the dialog's scroll view in
     * onSaveInstanceState and applied when the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is parcelled in
     * onSaveInstanceState, so a recreated activity can count it as track info in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch for the track info, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags reported by a file fetch. setTrackInfo reads them once and clears the field, so they
     * never carry over to another track.
     */
    private AudioItem trackInfoTags;
    /**
     * URI of the last live stream that returned no stream data, saved across recreation.
     * isNewBadHtml makes a repeat request for that URI skip the network fetch and show the info at
     * once.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    private AdController pendingLoad;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request. Example: called from onCreate before the menu is built, refreshMenuItem is null, so
     * refreshProgressRunning becomes true. onCreateOptionsMenu calls this again once the item is
     * found, which leaves the flag false.
     */
    private void startRefreshIndicator() {
        boolean doLater = true;

        if (refreshMenuItem != null) {
            doLater = false;

            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshProgressRunning = doLater;
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a later menu
     * creation does not restart the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressRunning = false;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its age limit. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes it expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.SylaTia.Audio589628.PlaylistManager.action.LOAD", null, this, Audio589628_PlaylistManager.class);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589628_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Rebuilds the seek bar area from the service, looking up the seek bar again on each call
     * because onStop drops the reference. When the service plays this playlist, the bar is
     * enabled, its maximum is set to the duration and its progress to the current position.
     * Otherwise every control is reset to an empty state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared there is no duration to show, so only the progress
                // is zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing useful is shown yet, so an error
                    // message or blank set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // The code treats -1 as an unknown position and shows 0:00 for it; the
                    // duration below follows the same rule.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop only while audio is actually playing; a
                    // Playing broadcast calls this method again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when this screen's playlist is the one playing.
                // Programmatic setProgress calls report fromUser false and are ignored. The
                // current time follows the drag either way when the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the real playing state, which updatePlayPauseButtons combines with the
                // playlist check again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Stopped or other playback: clears the seek bar, times and title, stops any
                // blinking and redraws the rows so none still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it reports playing and moves the seek bar and the
     * current time. The loop ends by itself when playback stops or pauses, or when onStop has
     * nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hands the playlist to the manager through its static current playlist before the SAVE intent
     * is started, so the service finds it when it handles the request. The file name matches the
     * one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589628.PlaylistManager.action.SAVE", null, this, Audio589628_PlaylistManager.class);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589628_playlist.json");
        Audio589628_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blinker and makes the current time visible, since the blink may have left it
     * hidden.
     */
    private void resetTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as the -1 that RecyclerView reports for a row that is no longer
     * bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position, and its group id
     * names the action that onContextItemSelected runs: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share, 11 download and play, 12 download, 13 cancel download, 19
     * delete download. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, but no track info or
                // download entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check that
            // setAsSound applies.
            if (ringtoneEnabled && isPhoneDevice()) {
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

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service every track counts as not cached, so only the two
                // download entries are offered.
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Sends the track at position to SetRingtoneService as the given RingtoneManager sound type,
     * together with the playlist folder. The checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones a phone device. Each
     * failure shows its own toast instead of starting the service.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio589628.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                    } else if (isPhoneDevice() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Audio589628.this, SetRingtoneService.class);

                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their display names for the error toasts;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(nameId);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise just
     * swapping its playlist, then restores the saved scroll position. It may then start playback
     * for a pending autoPlayTrack or startFromBeginning, but only when the service is stopped or
     * paused on a different playlist, so playback already running is never interrupted. Without a
     * service the pending request stays for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; cacheConnection passes it to the adapter
            // once bound.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589628));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    // The request is consumed even when playback was not started, so it runs at
                    // most once.
                    autoPlayTrack = -1;

                } else if (!startFromBeginning) {
                    // Returns before clearing startFromBeginning, which is already false on this
                    // branch.
                    return;

                } else {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                        playTrackAt(0);
                    }
                }

                startFromBeginning = false;
            }
        }
    }

    /**
     * Records the text in statusText first, so it is saved and compared later even if the view
     * cannot be found yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        // Views are looked up lazily and cached. playTrackAt and onStop null trackTitleView, so
        // the next call finds the current view again; the two time setters below follow the same
        // pattern.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * True only when the service exists, this screen has a playlist, and isSamePlaylist says the
     * service is playing from it. Most controls use this to choose between commanding the service
     * and only moving the local index.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and this
     * playlist is the service's; for example, a service playing another screen's playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean enableInstead) {
        boolean playing = enableInstead && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass optional text directly.
     */
    private void showToast(String message) {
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
     * Mode settings live in a named preferences file in private mode (0), so shuffle and repeat
     * choices are kept apart from the per-activity list scroll preferences.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.SylaTia.AudioActivity", 0);
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, and finally OFF are
     * used only when loadRepeatMode returns null, which happens only if no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Reads the stored enum name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences pref = getSettingsPreferences();
        return (pref != null) ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences pref = getSettingsPreferences();
        return (pref != null) ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar palette is known. A body color of -1 leaves the controls background
     * as it is; any other color is also used for the music controls bar. The title text color
     * becomes the tint for all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int titleTextColor) {
        if (bodyBackgroundColor != -1) {
            toolbarColor = bodyBackgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Applies the shuffle mode to both playlists, redraws the icon, stores the mode in preferences
     * and shows an optional toast. Turning shuffle on shuffles the local playlist first. The
     * service's playlist is also shuffled only when hasSameOrder says its order differs from the
     * local one, so a service list already in the local order is not reshuffled. commit writes the
     * preference before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = playlist != null && audioPlaylist.hasSameOrder(playlist);

                if (!sameTracks) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences pref = getSettingsPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Only the shuffle button passes a message; the options menu passes null and gets no
        // toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only applies the active tint; off and unknown
     * modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Not sure, so just turn it off
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode: service, local playlist, icon,
     * preferences, optional toast. The service gets the mode through its own setter rather than
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getSettingsPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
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
     * Repeat-all and off share the plain repeat icon and differ only in tint; repeat-one switches
     * to its own icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Not sure, so just turn it off
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist
     * carrying the name, source, modes and owner class is placed in the manager's static slot
     * first. The EXPAND intent then names the track file, title, description and type arrays and
     * asks for the result to be saved to the playlist file. The reply arrives as PLAYLIST_EXPANDED
     * or ERROR, and both can stop the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589628_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio589628/playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio589628_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589628_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589628_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589628_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589628_track_types);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589628_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Dispatches the control buttons. Play hands the local playlist to the service and asks it to
     * start at the playlist's current index, while pause and stop go straight to the service.
     * Previous and next command the service only when it plays this playlist; otherwise they just
     * move the local current index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Without a playlist the service is asked for index 0.
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                startService(intent);

                analyticsEventName();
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);

            } else {
                // Nothing is playing from this list, so previous only moves the highlighted row,
                // and the next play press starts from there.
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
            if (isPlayingPlaylist()) {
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
            // The current mode comes from preferences, so the toggle works even before the
            // playlist or the service exists.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589628_activity_title);
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the screen in this order: inflate and wire the music controls, prepare the list,
     * restore saved dialog and refresh state, read a one-time autoplay request, then obtain the
     * playlist. The playlist comes from the manager when it is expandable, is built from resources
     * otherwise, and is simply awaited when the manager is already loading or expanding. Colors,
     * the volume stream and ads are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589628_activity_title);

        // The controls live in a ViewStub that is inflated here. View.NO_ID as the inflated id
        // leaves the inflated layout's own id in place, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause views are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons are only wired for clicks.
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

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeId(this);
        }

        // Retrieve settings, etc
        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState; the keys must stay identical to those
        // written there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info was still being fetched also counts as restoring track info,
            // which changes the load age limit below.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            // The saved title is shown at once, before the service connects and updateSeekBar can
            // replace it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionItem = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // Get initial track if started with intent
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start. After recreation
        // savedInstanceState is non-null, so the same intent does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // When the manager is not busy, this screen starts its own load or build. When it is busy,
        // no new request is sent, because its broadcast will deliver the playlist; on a fresh
        // start the expandable flag is worked out here, otherwise the restored value stands.
        if (!Audio589628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589628_track_types, R.array.Audio589628_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Load, if available
                loadPlaylist((!restoringTrackInfo && !showingTrackInfo) ? 86400000L : 0L);

            } else { // Build the playlist from the resources
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with no round trip through the manager, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio589628/playlist_29";
                expander = expander.addTracks(this, R.array.Audio589628_track_files, R.array.Audio589628_track_titles, R.array.Audio589628_track_descriptions, R.array.Audio589628_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589628_track_types, R.array.Audio589628_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already under way gets its refresh indicator back; the
            // PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (Audio589628_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Do custom initialization
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept in displayRotation, which is declared at the end of the class.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady may later recolor the controls with the palette.
        applyToolbarColors(-1);
    }

    /**
     * Recolors the music controls. A paletteColor of -1 means use the toolbar theme's primary
     * color, and if that theme attribute resolves to 0, activeColor keeps its previous value. The
     * inactive color is the theme's secondary color for activeColor, or activeColor itself without
     * a toolbar theme. Play, pause, previous, next and both times take the active color; shuffle
     * and repeat start inactive until their update methods retint them by mode.
     */
    private void applyToolbarColors(int paletteColor) {
        if (paletteColor == -1) {
            // Fall back to the text color of the toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                paletteColor = ThemeUtils.getPrimaryColor(toolbarContext);
                activeColor = paletteColor;
            }
        } else {
            activeColor = paletteColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Inflates the options menu, keeping share as an always-visible action when enabled and the
     * refresh item only when needRefresh is set. A refresh requested before this point, recorded
     * in refreshProgressRunning, is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressRunning) {
                startRefreshIndicator();
            }

        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem itemToCheck = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemIdToFind = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemIdToFind = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemIdToFind = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = repeatSubMenu.findItem(itemIdToFind);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items, returning true for the ones it consumes; any item left with
     * result false is passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it once the
                // expanded playlist arrives.
                saveListScroll();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries are consumed only when a playlist exists; without one they fall
            // through to the superclass.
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

            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;

            // Builds the share text. With a prepared service it uses "listening to" its
            // now-playing text, plus the URI when the current item is remote; otherwise it
            // describes the local current track. If the message is still empty, for example with a
            // prepared service that has no text and a local file, the app name is shared instead.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }

                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (message.length() == 0) {
                    String title = AppInfo.getAppName(this, defaultColor);

                    message = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saving here keeps the list position and player state whenever the screen leaves the
     * foreground, including before a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListScroll in the activity's own
     * preferences, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example in an empty list; it is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's player state and current index are saved alongside the scroll
                    // position.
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
     * The item id is the list position set in onCreateItemContextMenu, and the group id selects the
     * action. Id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Showing dialog 3, the progress dialog, is what starts the fetch: onPrepareDialog
                // reads gettingTrackInfo and starts the task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a system sound needs two grants: on Android 6.0 and later the write
                // settings permission first, then storage access inside
                // setSoundOrRequestPermission. The group id 1, 2 or 3 is carried through both
                // requests as the pending sound type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(1, index);

                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(2, index);

                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(3, index);

                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the long-pressed track rather than the current one; describeTrack already
                // wraps the text in the listening_to string.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    String title = AppInfo.getAppName(this, defaultColor);

                                    message = getString(R.string.listening_to, title);
                                }

                                sendIntent = new Intent();

                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Both groups play the track at the row position, as a row click does.
                case 14:
                case 15:
                    playTrackAt(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the row is the current track of the playlist that the service
                // is playing; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pauseCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (pauseCurrent && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (stopCurrent && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                // Rewinds a track. The current playing track seeks to 0 and also has its cached
                // position reset, while any other track only has its cached position reset, which
                // needs the cache service. The rows are redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean wipeCurrent = false;

                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            wipeCurrent = true;

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }

                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            wipeCurrent = true;
                        }

                        if (wipeCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads a remote, non-live track and plays it when done. The cache service
                // gets a PendingIntent for a PLAY request carrying the track index, playlist id,
                // manager action prefix, title, and a PendingIntent for loading the playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep the two PendingIntents
                            // distinct, because a PendingIntent whose intent differs only in
                            // extras would otherwise match an earlier one with the same request
                            // code.
                            int requestCode = IdGenerator.next();

                            Playlist mediaPlaylist = playlist;

                            String audioTitle = audioItem.title;

                            Intent serviceIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);

                            serviceIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                            if (mediaPlaylist != null) {
                                serviceIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", mediaPlaylist.id);
                            }

                            serviceIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589628_PlaylistManager.getActionPrefix());

                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                serviceIntent.putExtra("com.SylaTia.extra.TITLE", audioTitle);
                            }

                            Intent playlistLoadIntent = Audio589628_PlaylistManager.createLoadIntent(this, "Audio589628_playlist.json");

                            serviceIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is requested by starting the service with a
                            // DOWNLOAD intent.
                            if (servicePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, servicePendingIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);

                                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", servicePendingIntent);

                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download without autoplay, through the bound service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);

                            } else {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);

                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent fallback here as there is
                // for download and delete.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Deletes the downloaded copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);

                            } else {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    isHandled = super.onContextItemSelected(item);
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds "title (performer, composer, album)" from the non-empty parts, where the performer is
     * the item's artist and the composer slot holds its year. For example, title "Rain", performer
     * "A" and album "B" give "Rain (A, B)", while year "C" alone gives "Rain (C)". Web links
     * append the URI, and an untitled item uses its URI. The result is always wrapped in
     * R.string.listening_to, even when the description is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String performer = audioItem.artist;
                String composer = audioItem.year;
                String albumTitle = audioItem.album;

                boolean havePerformer = performer != null && performer.length() > 0;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;

                if (havePerformer || haveComposer || haveAlbumTitle) {
                    title += " (";

                    if (havePerformer) {
                        title += performer;

                        if (haveComposer) {
                            title += ", " + composer;
                        }

                        if (haveAlbumTitle) {
                            title += ", " + albumTitle;
                        }

                    } else if (!haveComposer) {
                        if (haveAlbumTitle) {
                            title += albumTitle;
                        }

                    } else {
                        title += composer;

                        if (haveAlbumTitle) {
                            title += ", " + albumTitle;
                        }
                    }

                    title += ")";
                }

                description = title;

                // Web links get their URI appended after a space, so the shared text carries the
                // link.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }

            } else {
                // An untitled item is described by its URI alone; with neither title nor URI, the
                // description stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
     * so a missing manager leans toward allowing ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android 6.0 (API 23) there is no separate write settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the pending sound type and row, then explains the request. OK opens the system
     * write settings screen for this package with request code 50, and onActivityResult resumes
     * from there. Cancel, any other button, or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingPermissionItem = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the separate
     * cancel listener covers the back key and outside touches.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickedCallback, final DialogInterface.OnCancelListener canceledCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickedCallback)
                .setNegativeButton(android.R.string.cancel, clickedCallback)
                .setOnCancelListener(canceledCallback)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundOrRequestPermission. On a grant the
     * pending row is set as that sound; a denial does nothing, and other codes go to the
     * superclass. The pending request is cleared in every case, so a later grant cannot reuse a
     * stale row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Resumes after the write settings screen (request code 50). If the grant is now present and a
     * request is pending, it moves on to the storage permission step; without the grant the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setSoundOrRequestPermission(pendingPermissionType, pendingPermissionItem);
                }

            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state blocks setting
     * sounds.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Makes trackIndex the local current index. Then, only if the adapter has an item there and
     * the service reference exists, it gives the service this playlist and sends a PLAY intent for
     * that index. When not connected, the same intent is used to bind and onServiceConnected
     * finishes the UI update; when connected, updateSeekBar runs at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item, so a position it cannot resolve stops here after the
        // local index has already been moved.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Invalidate so we refresh track title
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;

                bindService(intent, playerConnection, BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Second step of setting a sound: checks storage write access. Without it, either a rationale
     * dialog leads to the system request or the request is made directly, using the sound type as
     * request code so onRequestPermissionsResult knows which sound to set. With access, 1, 2 and 3
     * map to the ringtone, notification and alarm types and the pending request is cleared.
     */
    private void setSoundOrRequestPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589628.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

        } else {
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills a dialog each time it is shown. Dialog 2 is the track info view, filled from the
     * trackInfo fields; dialog 3 is the progress dialog, and preparing it starts the info fetch
     * for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                boolean haveSection;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section follows the same rule: its heading, divider line and text
                // are shown only when the value is non-empty, so a track with only an album shows
                // one section.
                haveSection = trackInfoArtist != null && trackInfoArtist.length() > 0;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (heading != null) {
                    heading.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (line != null) {
                    line.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (textView != null) {
                    if (haveSection) {
                        textView.setText(trackInfoArtist);
                    }
                    textView.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }

                haveSection = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (heading != null) {
                    heading.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (line != null) {
                    line.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (textView != null) {
                    if (haveSection) {
                        textView.setText(trackInfoAlbum);
                    }
                    textView.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }

                haveSection = trackInfoYear != null && trackInfoYear.length() > 0;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (heading != null) {
                    heading.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (line != null) {
                    line.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (textView != null) {
                    if (haveSection) {
                        textView.setText(trackInfoYear);
                    }
                    textView.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }

                haveSection = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (heading != null) {
                    heading.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (line != null) {
                    line.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (textView != null) {
                    if (haveSection) {
                        textView.setText(trackInfoShoutcast);
                    }
                    textView.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }

                haveSection = trackInfoDescription != null && trackInfoDescription.length() > 0;
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (heading != null) {
                    heading.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (line != null) {
                    line.setVisibility(haveSection ? View.VISIBLE : View.GONE);
                }
                if (textView != null) {
                    if (haveSection) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the dialog
                        // content has been laid out with its new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                // A live stream is fetched with MetadataTask unless its URI is the last one that
                // returned nothing; in that case the info is shown at once with an empty result.
                if (audioItem.type.isLiveStream()) { // Live stream
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;

                        StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };

                        MetadataTask task = new MetadataTask(handler);

                        trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});

                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }

                } else { // File
                    // For files the listener also keeps the reported tags, which setTrackInfo uses
                    // for artist, album and year.
                    gettingTrackInfo = audioItem;

                    StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(audioItem, result);
                        }
                    };

                    // Assets are read through a file descriptor from the asset manager; other
                    // files are fetched by URI with StreamInfoTask.
                    if (audioItem.isAsset()) { // Asset
                        AssetInfoTask task = new AssetInfoTask(handler);

                        trackInfoTask = task;

                        try {
                            String path = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "music" and URI
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(handler);

                        trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }

            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ends a fetch. It clears the task state right away, then on the main thread removes the
     * progress dialog, fills the info fields, resets the scroll offset and shows dialog 2. A live
     * stream that produced no data is recorded in lastBadHtml, so asking for the same stream again
     * skips the fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(audioItem, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // Compared by reference with the shared empty result, as in setTrackInfo.
                    if (audioItem.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * DownloadResult.empty() is compared by reference, so only that shared instance counts as no
     * data. With a stream title, the shown title is the item title, a blank line, then the stream
     * title. Artist, album and year come from a file's tags, if any; empty values keep their
     * sections hidden.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
        AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        String shoutcastInfo;

        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = (result.getSongTitle().length() > 0) ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;

            // A non-zero status reads as online; the listener counts and the bitrate fill one line
            // each, separated by the system line separator.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);

        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
        trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null URI and for the URI recorded in lastBadHtml; any other URI is worth
     * fetching.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the dialogs on first use: 2 is the track info alert and 3 the progress dialog.
     * removeDialog discards a dialog, so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field because onPrepareDialog fills it and onSaveInstanceState
                    // reads its scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builderWrapper = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });

                    result = builderWrapper.create();
                }
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running task and forgets the item, so
                // no info dialog follows; with no task, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            gettingTrackInfo = null;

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
     * Runs on every start. It reads the player type, binds AudioService with a START intent unless
     * already connected or binding, binds the cache service unless bound, registers each receiver
     * that onStop removed, and redraws the seek bar area.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.SylaTia.audio.action.START", null, Audio589628.this, AudioService.class);

            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBinding lets onStop unbind even if the connection has not arrived yet.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null, and onStop unregisters and nulls
        // them, so each is registered at most once per start.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio589628.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Drawn now from whatever service reference remains; onServiceConnected draws again once
        // bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops view
     * references and stops the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap that
        // work.
        if (playlistExpandable && !Audio589628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled and dropped; the cache connection starts a new one after the
        // next bind.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is pending. The view references below are dropped
        // so the next start finds them again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);

            // The flags are cleared here because unbindService does not call
            // onServiceDisconnected.
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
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

        trackTitleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Runs only when returning from a stop. For an expandable playlist it refreshes ads and
     * follows the manager's status: EXPANDED expands again, SAVED reloads with the 24-hour limit,
     * and any other status leaves the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio589628_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist mediaPlaylist) {
        if (audioService != null && mediaPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();

                // Both callers pass the playlist field, so this compares the service's list with
                // the one just loaded. A service playing a different playlist returns here without
                // any hand-off.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(mediaPlaylist)) {
                        return;
                    }

                    // The service list's current index is reused when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: after a reload index 3 holds
                    // another track and the playing track is found at 5, so 5 becomes current. If
                    // it is found nowhere, -1 fails isValidIndex and the current index is left
                    // unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceAudio = audioService.getCurrentItem();
                        if (serviceAudio != null) {
                            index = mediaPlaylist.indexOf(serviceAudio);
                            if (index == -1) {
                                index = mediaPlaylist.indexOfUri(serviceAudio.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    if (mediaPlaylist.isValidIndex(index)) {
                        mediaPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's playback state.
                mediaPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service had no playlist and when the match above succeeded.
            // retryCount is zeroed here, as at every other setPlaylist call in this class.
            audioService.setPlaylist(mediaPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background check that brings the cache entries for the current playlist in line with the
     * files on disk and, when the player is known, with playback. doInBackground returns Boolean
     * true when any entry changed, and onPostExecute then redraws the rows. The activity field
     * must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589628 activity;

        /**
         * A file counts only when the cache service is bound, the name is non-empty and the file
         * exists in the cache directory.
         */
        private boolean isCachedFileValid(String localFile) {
            return activity.audioCacheService != null && localFile != null && localFile.length() > 0 && new File(activity.audioCacheService.getDirectory(), localFile).exists();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The storage states are read once per run, so every track is judged against the
                // same snapshot.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (activity.audioService != null) {
                    boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty() rather than with the service's item.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each step, so a newer sync or onStop ends it
                    // between tracks.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            boolean isMatch = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(cacheId)) {
                                CacheItem item = activity.audioCacheService.getItem(cacheId);
                                // Reconciles the downloaded flag with the disk. A flagged entry
                                // whose file is gone or unreadable loses the flag, and an entry in
                                // DOWNLOADED state without the flag gains it if the file exists,
                                // or drops back to NONE if not.
                                if (item.downloaded) {
                                    boolean validFile = storageReadable && isCachedFileValid(item.fileName);
                                    if (!validFile) {
                                        activity.audioCacheService.setDownloaded(cacheId, false);

                                        result = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = storageReadable && isCachedFileValid(item.fileName);
                                    if (validFile) {
                                        activity.audioCacheService.setDownloaded(cacheId, true);

                                    } else {
                                        activity.audioCacheService.setState(cacheId, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cachingState = item.state;

                                // Queued items start downloading only when
                                // StorageState.isWritable() allows it, and never for live streams
                                // or items that are not downloadable.
                                if (storageWritable && cachingState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }

                                } else if (cachingState == CacheItem.CacheState.PLAYING || cachingState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isMatch) {
                                        activity.audioCacheService.setState(cacheId, CacheItem.CacheState.STOPPED);

                                        result = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; other states leave it unchanged.
                            if (isCurrent && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheId, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setState(cacheId, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheId, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a player only the file check runs; continue skips entries that are
                    // already consistent, so result becomes true only after a change.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;

                            if (activity.audioCacheService.contains(cacheId)) {
                                CacheItem item = activity.audioCacheService.getItem(cacheId);
                                if (item.downloaded) {
                                    boolean validFile = storageReadable && isCachedFileValid(item.fileName);
                                    if (validFile) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(cacheId, false);

                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean validFile = storageReadable && isCachedFileValid(item.fileName);
                                    if (validFile) {
                                        activity.audioCacheService.setDownloaded(cacheId, true);

                                    } else {
                                        activity.audioCacheService.setState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task, or one
            // that changed nothing, leaves the list as it is.
            boolean result = (Boolean) data;

            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * screen's playlist; any broadcast about another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateLabel = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // The STATE extra is a PlaybackState name; valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateLabel);

                switch (state) {
                    // Stopped resets the progress, time, buttons and blink, and blanks the title
                    // unless it already reads no track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the new track title and the pause button, with progress at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing calls updateSeekBar, which restarts the one-second progress loop and
                    // refreshes the duration and position.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        resetTitleBlink();
                        break;

                    default:
                        // No-op
                }

                // Every state change also redraws the rows, since the highlighted track may have
                // changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no track string. A non-empty text is blanked while the
                // service is stopped and a title other than no track is already shown, matching
                // the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);

            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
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
     * Applies the playlist manager's results. Loaded and expanded playlists are taken from the
     * manager's static slot, given the stored repeat and shuffle modes, synced with the service
     * and shown. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // Decided before the field is replaced: true when the service exists and holds
                // either no playlist or the same one as the old local playlist. Example: a service
                // playing another screen's list gives false, so that playback keeps its own
                // playlist; a null service also gives false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio589628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the playlist file, and the seek bar and
                    // blink are then redrawn for the new list.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if ((blinker != null)) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources.
                expandPlaylist();

            } else if ("com.SylaTia.Audio589628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio589628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stopped whether or not a playlist came back.
                stopRefreshIndicator();

            } else if ("com.SylaTia.Audio589628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has an
                    // action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = data.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : data.getStringExtra("com.SylaTia.extra.FILE"));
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
        // The activity is assigned before execute because doInBackground reads its fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate restores. The track info scroll offset is read from the
     * dialog's live scroll view only while the dialog is showing; otherwise no offset is written
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);

        // Only an unfinished fetch is parcelled; its presence tells onCreate that track info was
        // being restored.
        if (gettingTrackInfo != null) {
            data.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        data.putString("LastBad7Html", lastBadHtml);
        data.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                data.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        data.putString("TrackInfoTitle", trackInfoTitle);
        data.putString("TrackInfoAlbum", trackInfoAlbum);
        data.putString("TrackInfoArtist", trackInfoArtist);
        data.putString("TrackInfoYear", trackInfoYear);
        data.putString("TrackInfoShoutcast", trackInfoShoutcast);
        data.putString("TrackInfoDescription", trackInfoDescription);

        data.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        data.putBoolean("NeedRefreshAction", needRefresh);

        data.putBoolean("PlaylistIsExpandable", playlistExpandable);

        data.putString("StatusText", statusText);
        data.putInt("PendingRequestCode", pendingPermissionType);
        data.putInt("PendingRingtoneType", pendingPermissionItem);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blinker before the
     * superclass tears down the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad into the same layout as onCreate when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. Field initializers run when the
     * object is built, so this -1 is in place before onCreate reads or assigns it, even though the
     * field is declared last.
     */
    private int autoPlayTrack = -1;
}
