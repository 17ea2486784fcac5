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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio589607 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the style name material.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private TextView currentTimeView;
    /**
     * Rotation of the default display, read at the end of onCreate; stays -1 if the display cannot
     * be obtained.
     */
    private int displayRotation;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private TextView totalTimeView;
    /**
     * This string and the five other trackInfo fields hold the text of the track info dialog (id
     * 2). onPrepareDialog shows each optional row only when its value is non-empty, and
     * onSaveInstanceState and onCreate carry all six across recreation.
     */
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    private ImageButton pauseButton;
    private ImageButton playButton;
    String trackInfoTitle;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager;
     * the playlist then arrives by broadcast instead of being built in onCreate, onStop saves it
     * and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can expand it once the menu is built; hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 is started as soon as both the bound service and the playlist exist;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * At most one sync is referenced: startCacheSync cancels the previous task before starting
     * another, and onStop cancels the current one.
     */
    private Audio589607.CacheSyncTask cacheSyncTask;
    /**
     * cacheBound turns true only in the connection callback, while cacheBindRequested turns true
     * when bindService is called; onStop unbinds when either is set, so a bind still in flight is
     * undone as well.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private Toast toast;
    /**
     * True from the moment the info dialog is shown until OK or cancel; saved so the dialog
     * content survives recreation.
     */
    boolean showingTrackInfo;
    private ServiceConnection serviceConnection;
    protected RecyclerView playlistView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    /**
     * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied in
     * onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The refresh item found in onCreateOptionsMenu; null while the menu is not built or the item
     * was removed, in which case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * The four Allowed flags (ringtone, notification, alarm, share) gate both the context-menu
     * entries and their handlers; the constructor sets all four true.
     */
    private boolean alarmAllowed;
    /**
     * Set when bindService is called for AudioService, before the connection callback sets
     * serviceBound; onStart skips binding while either is true.
     */
    private boolean bindRequested;
    /**
     * Next visibility to apply in the blink runnable; it flips on every tick, so the current time
     * alternates between shown and hidden.
     */
    private boolean titleBlinkVisible;
    private boolean serviceBound;
    /**
     * Together with pendingTrackIndex this remembers a set-as-sound request across permission
     * prompts and the system write-settings screen: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * Both are saved in onSaveInstanceState and reset to -1 once the request is carried out or
     * refused.
     */
    private int pendingRequestCode;
    private boolean ringtoneAllowed;
    private Runnable progressRunnable;
    private boolean shareMenuEnabled;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation; several checks compare it with the no_track string.
     */
    private String statusText;
    private boolean shareAllowed;
    private boolean notificationAllowed;
    private BlinkController blinkHelper;
    private int pendingTrackIndex;
    /**
     * -1 until onCreate resolves it through AppInfo.getThemeId; the share texts pass it to
     * AppInfo.getAppName.
     */
    int themeId;
    private AdController playlistLoader;
    /**
     * activeColor tints play, pause, previous, next and the time and title texts; inactiveColor
     * tints shuffle and repeat while they are off. Both start at the same fixed value until
     * applyColorTheme computes them.
     */
    private int inactiveColor;
    private int activeColor;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar color from onToolbarSwatchReady, also painted on the music control bar.
     */
    private int toolbarColor;
    private static boolean initialized;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; whichever of
     * onServiceConnected and refreshPlaylistView first finds both service and playlist plays it
     * once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so index and order changes are then shared by both.
     */
    private Playlist playlist;
    /**
     * Created with the activity on the main thread, so runnables posted to it by the track info
     * callbacks run where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * URI of the last live stream whose metadata lookup gave no result; isNewHtml then skips the
     * lookup for that same URI. Saved under the key LastBad7Html.
     */
    private volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog (id 3) is fetching; saved as a parcelable under
     * GettingTrackInfo so it outlives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch behind dialog 3; cancelled when that dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Sets the sentinel -1 for indexes, request codes, theme and rotation, and creates the two
     * service connections, the blink controller and the progress runnable, all of which read and
     * write this instance's fields.
     */
    public Audio589607() {
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.titleBlinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service comes from the binder's serviceReference and may be null, which the
                // checks below allow for.
                Audio589607.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio589607.this.serviceBound = true;
                // The controls are refreshed first from whatever the service is doing, and the
                // paused-time blink resumes if the service is paused on this playlist.
                Audio589607.this.refreshPlaybackUi();
                if(Audio589607.this.audioService != null && Audio589607.this.isPlayingThisPlaylist() && Audio589607.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio589607.this.startTitleBlink();
                }

                // Reconciles the two playlists: when the service has a non-empty playlist that is
                // the same as this one, the activity adopts the service's instance; when it has
                // none or an empty one, it receives this one. A service holding a different
                // playlist keeps it.
                if(Audio589607.this.playlist != null && Audio589607.this.audioService != null) {
                    Playlist servicePlaylist = Audio589607.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio589607.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio589607.this.playlist = servicePlaylist;
                            // retryCount is reset and auto-resume turned off whenever the
                            // service's playlist is adopted or replaced here.
                            Audio589607.this.audioService.retryCount = 0;
                            Audio589607.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio589607.this.playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio589607.this.audioService.setPlaylist(Audio589607.this.playlist);
                        Audio589607.this.audioService.retryCount = 0;
                        Audio589607.this.audioService.setAutoResume(false);
                    }

                    // A launch-intent track wins over autoPlayPending, and either request is
                    // consumed so it plays only once. Example: AutoPlayTrack 3 plays index 3, then
                    // autoPlayTrack becomes -1 and autoPlayPending false.
                    if(Audio589607.this.autoPlayTrack >= 0) {
                        Audio589607.this.playTrackAt(Audio589607.this.autoPlayTrack);
                        Audio589607.this.autoPlayTrack = -1;
                        Audio589607.this.autoPlayPending = false;
                    } else if(Audio589607.this.autoPlayPending) {
                        Audio589607.this.playTrackAt(0);
                        Audio589607.this.autoPlayPending = false;
                    }
                }

                // Indicators are updated last, after the playlist may have been swapped for the
                // service's instance.
                Audio589607.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio589607.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio589607.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio589607.this.cacheBound = true;
                // The file audio_cache.dat is loaded before this activity's own
                // Audio589607_cache.dat is opened; both names are fixed strings.
                Audio589607.this.audioCacheService.loadCache("audio_cache.dat");
                Audio589607.this.audioCacheService.openCache("Audio589607_cache.dat");
                // If the adapter already exists it learns the service here; otherwise
                // refreshPlaylistView passes the service when it creates the adapter.
                if(Audio589607.this.playlistView.getAdapter() != null) {
                    ((PlaylistAdapter)Audio589607.this.playlistView.getAdapter()).setCacheService(Audio589607.this.audioCacheService);
                }

                // Every fresh connection reconciles cache records with the files on disk.
                Audio589607.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // With audioCacheService cleared, the download and delete actions fall back to
                // starting AudioCacheService with intents.
                Audio589607.this.cacheBound = false;
                Audio589607.this.audioCacheService = null;
                Audio589607.this.playlistLoader = null;
            }
        };
        // Toggles the current time text on and off while playback is paused.
        this.blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTimeText has looked up the time view.
                if(Audio589607.this.currentTimeView != null) {
                    Audio589607.this.currentTimeView.setVisibility(Audio589607.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio589607.this.titleBlinkVisible = !Audio589607.this.titleBlinkVisible;
                }
            }
        });
        // Moves the seek bar and current time from the service once, then reposts itself every
        // 1000 ms only while the service reports playing, so ticking stops by itself after a pause
        // or stop. onStop clears seekBar, which also ends the loop at the next tick.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio589607.this.audioService != null) {
                    if(Audio589607.this.seekBar != null) {
                        int position = Audio589607.this.audioService.getCurrentPosition();
                        // A position of -1 means none is known; the time then reads 0:00.
                        if(position != -1) {
                            Audio589607.this.seekBar.setProgress(position);
                            Audio589607.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio589607.this.seekBar.setProgress(position);
                            Audio589607.this.setCurrentTimeText("0:00");
                        }

                        if(Audio589607.this.audioService.isPlaying()) {
                            Audio589607.this.seekBar.postDelayed(Audio589607.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds audio_event by lowercasing the type name and appending _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title and type strings for analytics; the type is the fixed word Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio589607_activity_title);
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
        // Class names of possible parent activities come from the activity_000_classes array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If the permission is now granted and a request is pending, it
     * continues to the storage-permission step; otherwise the pending request is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to AudioService as intents with its
     * own action strings and class; previous and next use the service only when it is on this
     * playlist and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                // Play hands this playlist to the service first, then asks it to play the
                // playlist's current index, or 0 when there is no playlist, with player type 0.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // Without the service on this playlist, previous and next only move the
                // highlighted track and redraw the list; nothing starts playing.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track position, which onCreateItemContextMenu passes as the menu item id.
        // The group id selects the action. Id -1 and unknown groups go to the superclass.
        if(itemId != -1) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. When writing
            // system settings is already allowed the flow goes straight to the storage-permission
            // step; otherwise the settings screen comes first and onActivityResult resumes the
            // request.
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(2, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(3, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Sharing sends plain text built from the track's title, artist, album, year
                    // and, for remote tracks, its URI; when that text is empty the app name is
                    // used instead.
                    Intent shareIntent = null;
                    if(this.shareAllowed) {
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if(selectedItem != null) {
                                String shareText = this.buildNowPlayingText(selectedItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Groups 6 and 11 to 19 are matched in this inner switch; an unknown group
                    // returns the superclass's answer.
                    switch(item.getGroupId()) {
                        case 6:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    // The item is parked in pendingTrackInfoItem and the progress
                                    // dialog shown; onPrepareDialog for id 3 starts the fetch and
                                    // later swaps in the info dialog.
                                    this.pendingTrackInfoItem = selectedItem;
                                    this.showDialog(3);
                                }
                            }
                            break;
                        case 11:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                // Download and play applies only to cacheable, non-live tracks. A
                                // PLAY intent for AudioService is wrapped in a PendingIntent and
                                // handed to the cache service as the autoplay intent along with
                                // the download.
                                if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent distinct:
                                    // Android reuses an existing PendingIntent whose intent
                                    // matches and whose request code is equal, extras do not count
                                    // in that match, and with flags 0 the old extras are kept, so
                                    // a repeated code could carry an older track index.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = selectedItem.title;
                                    Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                                    if(currentPlaylist != null) {
                                        // The extras name the playlist (its id, the manager's
                                        // action prefix and a PendingIntent that loads
                                        // Audio589607_playlist.json) as well as the track index
                                        // and title.
                                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589607_PlaylistManager.getActionPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio589607_PlaylistManager.createLoadIntent(this, "Audio589607_playlist.json");
                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if(autoplayIntent != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent carrying the same URI and autoplay
                                        // intent starts it.
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                    // Plain download follows the same bound-or-intent split, with
                                    // autoplay false and no play intent.
                                    if(this.audioCacheService == null) {
                                        Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    } else {
                                        this.audioCacheService.download(selectedItem.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; without it the selection
                            // does nothing.
                            if(this.playlist != null && this.audioCacheService != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    this.audioCacheService.cancelDownload(selectedItem.uri);
                                }
                            }
                            break;
                        // Groups 14 and 15 both start the chosen track, as a row click does.
                        case 14:
                        case 15:
                            this.playTrackAt(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the service is on this playlist and the
                            // chosen row is its current track; any other row is ignored.
                            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                            break;
                        case 17:
                            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                            break;
                        case 18:
                            // Group 18 rewinds. For the playing track the service seeks to 0 and
                            // the stored position is zeroed; for another track only the cache
                            // service's stored position is zeroed, which needs the bound cache
                            // service. The list redraws only if something changed.
                            if(this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                    }

                                    changed = true;
                                } else if(this.audioCacheService != null) {
                                    this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if(changed) {
                                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Deleting a downloaded copy uses the bound cache service or, without
                            // it, a DELETE intent.
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    if(this.audioCacheService == null) {
                                        Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                        this.startService(deleteIntent);
                                    } else {
                                        this.audioCacheService.delete(selectedItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }

            // Every matched group reports true, even when its checks made it do nothing.
            return true;
        }

        // Item id -1 carries no track position, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state, then gets the playlist along one of three paths:
     * built here from resources, requested with LOAD from the playlist manager, or, when the
     * manager is already loading, awaited through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio589607_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps whatever id the inflated layout's root
            // declares.
            musicControlsStub.setInflatedId(-1);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need their click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }

        boolean showTrackInfoAfterConfigChange = false;
        // A showing info dialog or an unfinished info fetch sets showTrackInfoAfterConfigChange,
        // which later shortens the playlist's max age.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoAfterConfigChange = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                showTrackInfoAfterConfigChange = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // A restored status text is shown at once, before the service is bound.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The track index is kept under the key PendingRingtoneType, as written in
            // onSaveInstanceState.
            this.pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        Intent launchIntent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, not on recreation, so a rotation
        // does not start the track again.
        if(launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested with LOAD, and any other
        // is built right here from the files, titles, descriptions and types arrays.
        if(!Audio589607_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589607_track_types, R.array.Audio589607_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms (24 hours), or 0 when the info dialog is showing or
                // being fetched.
                long maxAge = !this.showingTrackInfo && !showTrackInfoAfterConfigChange ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589607/playlist_8";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio589607_track_files, R.array.Audio589607_track_titles, R.array.Audio589607_track_descriptions, R.array.Audio589607_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, a fresh start only recomputes the flags and
            // shows the refresh spinner if it is expanding; the playlist arrives later by
            // broadcast.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589607_track_types, R.array.Audio589607_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio589607_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyColorTheme to take the colors from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, id 3 is an indeterminate progress
     * dialog while the info is fetched. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the next save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog runs for the new
                        // item.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * The share item is pinned to the action bar or removed according to shareMenuEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Entries are added only for a valid position; the item's title becomes the header, or a
     * generic header when the item is null.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids used here: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
        // download and play, 12 download, 13 cancel download, 19 delete download.
        // onContextItemSelected switches on these numbers, so the two lists must match.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio, as isCellularDevice
            // reports.
            if(this.ringtoneAllowed && this.isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE and isDownloaded is not
                // asked, so the download entries are offered.
                CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if(this.audioCacheService != null && this.audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink controller
     * before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; branches that leave the item to the superclass set it false. The
        // shuffle items set it false after acting, so the superclass also sees them.
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId != R.id.goto_current_track) {
            if(itemId == R.id.share) {
                String nowPlaying = "";
                // Share text comes from the service when it has a prepared track: listening_to
                // with the now-playing text unless that is empty or no_track, then a space and the
                // URI for a remote track. Otherwise it comes from the playlist's current item, and
                // the app name is the last fallback.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    if(currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(shareIntent);
            } else if(itemId == R.id.refresh) {
                // Refresh saves the scroll position, then expands the playlist again through the
                // manager.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
            } else if(itemId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(itemId == R.id.shuffle_mode_on) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } else if(itemId == R.id.shuffle_mode_off) {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } else if(itemId == R.id.repeat_mode_all) {
                // Repeat items need a playlist; without one the superclass gets the item.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            } else if(itemId == R.id.repeat_mode_single) {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            } else if(itemId == R.id.repeat_mode_off) {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
        } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved here, so restoreListPosition returns to it later.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each optional field (artist, album, year, shoutcast, description) has a
     * heading, a separator line and a text view that are shown or hidden together; for dialog 3,
     * the fetch for pendingTrackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if(audioItem != null) {
                // Live streams get server metadata through MetadataTask, unless this URI was the
                // last one that gave none; then the dialog opens at once with an empty result.
                if(audioItem.type.isLiveStream()) {
                    if(this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    this.showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;
                // Files and assets get their tags read by a task; the listener clears the task
                // fields and posts the dialog swap to the handler. Tags from the task win over the
                // playlist item, the description always comes from the item and the shoutcast row
                // is left empty.
                StreamInfoTask.Listener tagsListener = new StreamInfoTask.Listener() {
                    @Override
                    public final void onStreamInfo(StreamInfoTask task, final AudioItem tags, DownloadResult result) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    AudioItem info = tags != null ? tags : audioItem;
                                    trackInfoTitle = info.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read from an AssetFileDescriptor opened here; other tracks are read
                // from their URI by StreamInfoTask.
                if(audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
                    this.trackInfoTask = assetInfoTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when there is one.
                        // For example, folder "music" and file "a.mp3" give "music/a.mp3". Without
                        // a playlist, as while it still loads, the file name is used as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog still appears, with the
                        // item's title and description and empty artist, album and year.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask streamInfoTask = new StreamInfoTask(tagsListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed again.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu entries matching the current shuffle and repeat modes as checked; any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if(shuffleSubmenu != null) {
                int shuffleItemId;
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleMenuItem = shuffleSubmenu.findItem(shuffleItemId);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if(repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatSubmenu.findItem(repeatItemId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to sound types 1, 2 and
     * 4, so alarm request code 3 becomes type 4. A refusal does nothing, and the pending request
     * is cleared in every case, unrelated codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's saved status decides: EXPANDED expands again, SAVED
     * reloads the file with a 24-hour max age, and any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589607_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here under the same keys; the scroll offset is
     * refreshed only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingRingtoneType", this.pendingTrackIndex);
    }

    /**
     * Binds both services and registers the four receivers, each step guarded so repeated calls
     * without onStop neither bind twice nor register a receiver twice. onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.SylaTia.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback, not this
            // call, sets serviceBound.
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.SylaTia.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            // Playback broadcasts (state, now-playing text, position, track change, error) go to
            // AudioServiceReceiver.
            IntentFilter serviceFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.SylaTia.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio589607.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio589607.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio589607.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        if(this.cacheReceiver == null) {
            // Cache service broadcasts (status change, loaded, error) go to
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Audio589607.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        // The controls are refreshed with whatever audioService holds now; onServiceConnected
        // refreshes them again once a new connection arrives.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services and unregisters the receivers, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio589607_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or pending bind is undone. Clearing bindRequested here lets the next onStart
        // bind again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping seekBar stops progressRunnable at its next tick, and dropping trackTitleView
        // makes setTrackTitle look the view up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the control bar background unchanged; the accent color
        // always goes to applyColorTheme, where -1 means take the theme's color.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The string mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int setAs) {
        int typeNameId;
        if(setAs == 4) {
            typeNameId = R.string.alarm_sound;
        } else {
            switch(setAs) {
                case 1:
                    typeNameId = R.string.ringtone;
                    break;
                case 2:
                    typeNameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + setAs);
            }
        }

        return this.getString(typeNameId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has a phone radio; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int selectedTrack, int setAs) {
        if(!Audio589607.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(setAs)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(selectedTrack)) {
                item = this.playlist.getItem(selectedTrack);
            }

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(setAs)}), Toast.LENGTH_LONG).show();
                } else if(!this.isCellularDevice() && setAs == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", setAs);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE counts as a device
        // without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request first, because onRequestPermissionsResult and the dialog callbacks learn
     * only the request code. With storage permission already granted the sound is set at once and
     * the request cleared; otherwise the system prompt is shown, preceded by an explanation dialog
     * when Android says a rationale is due.
     */
    private void requestStoragePermissionThenSet(int requestCode, int selectedTrack) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = selectedTrack;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is read when the button is pressed, which
                                // equals the code stored above unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(Audio589607.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button and dismissing the dialog all drop the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsSound(selectedTrack, 1);
                    break;
                case 2:
                    this.setAsSound(selectedTrack, 2);
                    break;
                case 3:
                    this.setAsSound(selectedTrack, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Remembers the request and offers to open the system write-settings screen for package
     * com.SylaTia; the result returns to onActivityResult with code 50, which then continues with
     * the storage step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int selectedTrack) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = selectedTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A running sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }

        this.cacheSyncTask = new Audio589607.CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and its playlist is the same as this one by
        // isSamePlaylist.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to Audio589607_playlist.json. A template playlist carrying the name, source, modes
     * and owner class is handed over through setLoadedPlaylist before the service starts. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589607.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio589607_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio589607/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio589607_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589607_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589607_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589607_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589607_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589607_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Asks the manager to load Audio589607_playlist.json, passing the max age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long MaxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.SylaTia.Audio589607.PlaylistManager.action.LOAD", (Uri)null, this, Audio589607_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589607_playlist.json");
        loadPlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMillisecs);
        this.startService(loadPlaylistIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.SylaTia.Audio589607.PlaylistManager.action.SAVE", (Uri)null, this, Audio589607_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589607_playlist.json");
        Audio589607_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Creates the adapter on first use, with the cache service if bound, and later only swaps its
     * playlist. Then it restores the scroll position and handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if(this.playlistView == null) {
            return;
        }

        if(this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589607));
            ((PlaylistAdapter)this.playlistView.getAdapter()).setCacheService(this.audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist; it
            // never interrupts playback. Example: service paused on this playlist with
            // autoPlayTrack 2 plays nothing, yet autoPlayTrack still becomes -1.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved as listIndex in the activity's private preferences, row 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (-1), together with the
     * playlist's player state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view or, when the menu is not built yet, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; if that theme attribute
     * does not resolve, activeColor keeps its previous value. The inactive color is the theme's
     * secondary color derived from the active one, or the active color itself. The active color
     * then tints transport buttons and texts, the inactive one shuffle and repeat.
     */
    private void applyColorTheme(int suggestedTextColor) {
        if(suggestedTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                suggestedTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = suggestedTextColor;
            }
        } else {
            this.activeColor = suggestedTextColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView player_image = (ImageView)this.findViewById(R.id.play);
        if(player_image != null) {
            player_image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        player_image = (ImageView)this.findViewById(R.id.pause);
        if(player_image != null) {
            player_image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView controlbar_title = (TextView)this.findViewById(R.id.track_title);
        if(controlbar_title != null) {
            controlbar_title.setTextColor(this.activeColor);
        }

        controlbar_title = (TextView)this.findViewById(R.id.time_current);
        if(controlbar_title != null) {
            controlbar_title.setTextColor(this.activeColor);
        }

        player_image = (ImageView)this.findViewById(R.id.prev);
        if(player_image != null) {
            player_image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        player_image = (ImageView)this.findViewById(R.id.next);
        if(player_image != null) {
            player_image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        player_image = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(player_image != null) {
            player_image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        player_image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(player_image != null) {
            player_image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlbar_title = (TextView)this.findViewById(R.id.time_total);
        if(controlbar_title != null) {
            controlbar_title.setTextColor(this.activeColor);
        }
    }

    /**
     * Modes live in the preferences file com.SylaTia.AudioActivity under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL are consulted
        // only when the preferences cannot be obtained.
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int colorFilter;
            // Sequential resets the plain shuffle icon in the inactive color; shuffle keeps the
            // icon and uses the active color.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reordered on SHUFFLE; switching back to SEQUENTIAL only changes
        // the mode field here.
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder says its order differs
            // from the local one, or when there is no local playlist.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    if(!audioServicePlaylist.hasSameOrder(this.playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows, the mode is stored under PLAYLIST_MODE, which getShuffleMode
        // reads first, and a non-empty message is toasted.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int colorFilter;
            // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in the active color.
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode and the local playlist through its field; then
        // the indicator, the REPEAT_MODE preference and the toast follow.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the same toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Builds title (artist, album, year), leaving out empty parts, appends the URI for remote
     * tracks and wraps the result in listening_to. Example: title Song, artist Band, no album,
     * year 1999 gives Song (Band, 1999). Without a title the URI is used alone; a null item gives
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from the last one whose metadata lookup gave no
        // result.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Looks for the file name inside the cache service's directory; false without a bound
        // cache service or a non-empty name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * For a live stream with metadata, the title becomes the item title, a blank line and the
     * current song, and the shoutcast row lists online status (online when status is non-zero),
     * current and unique listeners, peak, maximum and bitrate, one per line. Without metadata the
     * item title alone is used. Artist, album and year are cleared either way.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // The result is compared with DownloadResult.empty() by reference.
        if(result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch fields at once and posts the dialog swap to the handler: the progress
     * dialog goes, the fields are filled and the info dialog shows. A missing or empty result
     * records the URI in lastBadHtml, so the next request for that URI skips the lookup.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if(result == null || result == DownloadResult.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to this.playlist first, so matches compares the
        // service's playlist with the new one. If they do not match and are not the same playlist
        // either, the service keeps its own. Otherwise the service's current index is reused while
        // it still points at its current item, else that item is looked up in the new playlist by
        // item, then by URI; the player state is copied before setPlaylist.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.sync();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track, then starts playback only if the adapter has an item at that index and
     * the service is known. If the service is not bound, it binds with the same play intent and
     * onServiceConnected refreshes the controls; otherwise they refresh here.
     */
    private void playTrackAt(int selected) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(selected);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(selected) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", selected);
            this.startService(playIntent);
            // Dropping the cached title view lets refreshPlaybackUi put the new now-playing text
            // in.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so saved state still holds the
        // latest text.
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up when it is not cached.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist and play shows otherwise; of the two
        // buttons one is visible and the other gone.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With the service on this playlist, the seek bar is enabled and, once the track is prepared,
     * set from the service's duration and position, the title filled if it shows nothing useful,
     * and the progress runnable started while playing. Otherwise every control is reset to the
     * no-track state and the list redraws.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text was set, or
                    // it shows no_track; other text, such as an error message, stays.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTimeText(currentTimeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb either way.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTitleBlink() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stopping also forces the current time visible, since the blink may have left it hidden;
     * nothing happens before the time view is known.
     */
    private void stopTitleBlink() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static {
        Audio589607.initialized = true;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SylaTia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist
     * with the saved modes, NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING hides the spinner; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reassignPlaylist = true;
            if("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is handed the new playlist
                // only when it exists and has no playlist or one that is the same as the old local
                // one.
                if(Audio589607.this.audioService == null || Audio589607.this.audioService.getPlaylist() != null && !Audio589607.this.audioService.getPlaylist().isSamePlaylist(Audio589607.this.playlist)) {
                    reassignPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio589607.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589607.this.getShuffleMode();
                Playlist loadedPlaylist = Audio589607_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio589607.this.playlist = loadedPlaylist;
                    Audio589607.this.playlist.repeatMode = repeatMode;
                    Audio589607.this.playlist.shuffleMode = shuffleMode;
                    Audio589607.this.syncServicePlaylist(Audio589607.this.playlist);
                    Audio589607.this.refreshPlaylistView();
                    Audio589607.this.updateModeIndicators();
                    // A loaded playlist is saved again right away, and the paused-time blink
                    // resumes if the service is paused on it.
                    Audio589607.this.savePlaylist();
                    if(reassignPlaylist) {
                        Audio589607.this.audioService.setPlaylist(Audio589607.this.playlist);
                        Audio589607.this.audioService.retryCount = 0;
                    }

                    Audio589607.this.refreshPlaybackUi();
                    if(Audio589607.this.audioService != null && Audio589607.this.isPlayingThisPlaylist() && Audio589607.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio589607.this.startTitleBlink();
                    }
                }
                return;
            }

            if("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt through the manager.
                Audio589607.this.expandPlaylist();
                return;
            }

            if("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio589607.this.audioService == null || Audio589607.this.audioService.getPlaylist() != null && !Audio589607.this.audioService.getPlaylist().isSamePlaylist(Audio589607.this.playlist)) {
                    reassignPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio589607.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589607.this.getShuffleMode();
                Playlist loadedPlaylist = Audio589607_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio589607.this.playlist = loadedPlaylist;
                    Audio589607.this.playlist.repeatMode = repeatMode;
                    Audio589607.this.playlist.shuffleMode = shuffleMode;
                    Audio589607.this.syncServicePlaylist(Audio589607.this.playlist);
                    Audio589607.this.refreshPlaylistView();
                    Audio589607.this.updateModeIndicators();
                    if(reassignPlaylist) {
                        Audio589607.this.audioService.setPlaylist(Audio589607.this.playlist);
                        Audio589607.this.audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                Audio589607.this.hideRefreshAction();
                return;
            }

            if(!"com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.SylaTia.Audio589607.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio589607.this.hideRefreshAction();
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
            if("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                Audio589607.this.startCacheSync();
            } else if("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                Audio589607.this.showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            RecyclerView.Adapter adapter = Audio589607.this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist, so another playlist's
     * playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio589607.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState. Preparing shows the title and pause
                // button from 0:00, Stopped resets progress and blanks a real title, Playing
                // refreshes the whole control bar and restarts progress, Paused shows play and
                // starts the blink. The list redraws for every state.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio589607.this.audioService != null) {
                            Audio589607.this.setTrackTitle(Audio589607.this.audioService.getNowPlayingText());
                        }

                        Audio589607.this.updatePlayPauseButtons(true);
                        Audio589607.this.stopTitleBlink();
                        if(Audio589607.this.seekBar != null) {
                            Audio589607.this.seekBar.setProgress(0);
                        }

                        Audio589607.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio589607.this.resetProgress();
                        Audio589607.this.updatePlayPauseButtons(false);
                        Audio589607.this.stopTitleBlink();
                        if(Audio589607.this.statusText != null && !Audio589607.this.statusText.equals(Audio589607.this.getString(R.string.no_track))) {
                            Audio589607.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio589607.this.refreshPlaybackUi();
                        Audio589607.this.updatePlayPauseButtons(true);
                        Audio589607.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio589607.this.updatePlayPauseButtons(false);
                        Audio589607.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter playlistAdapter = Audio589607.this.playlistView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio589607.this.seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    Audio589607.this.seekBar.setProgress(seekPosition);
                    Audio589607.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped handling.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(Audio589607.this.audioService != null && Audio589607.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio589607.this.statusText != null && !Audio589607.this.statusText.equals(Audio589607.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio589607.this.getString(R.string.no_track);
                }

                Audio589607.this.setTrackTitle(nowPlayingText);
                return;
            }

            // Errors replace the title with their message; TRACK_CHANGED needs no handling here.
            if(!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action) && "com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if(errorMsg != null) {
                    Audio589607.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio589607 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. It returns whether
         * any cache record changed, and checks isCancelled before each track, so a cancelled sync
         * stops between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playingItem is AudioItem.empty(),
                    // and isPlayingItem only matters together with playingThisPlaylist, which is
                    // then false.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    for(int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = currentPlaylist.getItem(position);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage cannot be read, loses the mark. A record in state
                                // DOWNLOADED without the mark gains it if the file exists, or
                                // falls back to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when storage is writable. A
                                // PLAYING or STREAMING mark on any track the service is not
                                // playing becomes STOPPED.
                                if(storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on becomes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left as is in any other state.
                            // Example: service paused on track 4 sets track 4 to PAUSED and counts
                            // as a change.
                            if(playingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; playing marks are left
                    // untouched.
                    int size = currentPlaylist.size();
                    changed = false;
                    for(int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = currentPlaylist.getItem(position);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean from doInBackground arrives boxed; the list redraws only if the sync was
            // not cancelled, something changed and the list view exists.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter playlistAdapter = this.activity.playlistView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
