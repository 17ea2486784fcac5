/*
 * Runs a music screen that lists one playlist, drives playback through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist is either built at once from
 * four resource arrays or loaded, expanded and saved by Audio589601_PlaylistManager, which hands
 * the list over through its static current-playlist slot and reports back with local broadcasts.
 * Both services are bound and four broadcast receivers are registered in onStart and released in
 * onStop. The service connections reconcile the screen's playlist with the one the player already
 * holds. Row taps play a track, and the row context menu covers track info dialogs, sharing,
 * download management and setting a ringtone, notification or alarm sound through a chained
 * write-settings and storage-permission request.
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
 * Acts as the click listener for every player control button, as the row click listener that plays
 * a tapped track and as the builder of each row's context menu, so the adapter created in
 * refreshAdapter receives this activity three times.
 */
public class Audio589601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the material parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch colour other than -1, painted as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the service's now-playing text may
     * overwrite it, and it survives recreation through the StatusText key.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache binding uses the same pair of flags as the player binding: the requested flag is
     * set when bindService is called and the bound flag when the connection arrives, and onStop
     * unbinds when either is set so a bind still in flight is released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache sync; startCacheSync cancels it before starting another, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, saved only while that dialog is
     * showing and restored with a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo, TrackInfoLoadedCallback or
     * TrackInfoReadyRunnable just before showDialog(2), read back in onPrepareDialog, and stored
     * in the instance state so a recreated dialog shows the same text. A null or empty value hides
     * the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog (id 3) is up,
     * parcelled into the instance state so a recreated activity restarts the fetch, and cleared as
     * soon as a result or cancellation arrives.
     */
    AudioItem pendingInfoItem;
    /**
     * Running track info fetch, cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status page failed; written by MetadataCallback and read
     * by hasNewHtml so the same stream is not fetched again. Volatile, so a write is seen by
     * whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service, loaded from and saved to its JSON
     * file, rather than being built once in onCreate; onRestart and onStop act on the manager only
     * when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the player service exist;
     * onServiceConnected or refreshAdapter, whichever sees both first, consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured by onCreateOptionsMenu; null when the menu has no refresh action
     * or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before onCreateOptionsMenu captured the
     * refresh item; the menu code replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set only when the playlist can be
     * expanded, since refresh runs expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be showing; onPrepareDialog fills that dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * These three codes both select the sound type in requestRingtonePermission and
     * onRequestPermissionsResult and serve as the storage permission request codes, so each
     * permission answer comes back already tagged with its sound type.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the
     * sound-setting chain when it sees this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Feature switches for the context menu and the share action; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private AdController adHandler;
    /**
     * Looked up again by each updatePlayerControls call and cleared in onStop, so it never
     * outlives the current start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons and then kept.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id handed to AppInfo when asking for the app name; -1 until onCreate fills it from
     * AppInfo.getThemeId.
     */
    int themeColor = -1;
    /**
     * State of a ringtone, notification or alarm request waiting on a dialog, the write-settings
     * screen or a permission answer; -1 in either means nothing is pending. The second field holds
     * the list position the menu passed in, not a RingtoneManager type, and both are saved in the
     * instance state so the chain survives recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours, kept until applyThemeColors resolves theme colours; primaryColor paints
     * active controls and tintColor the idle shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true when the player connection arrives; bindRequested marks a
     * bindService call so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility the next blink tick gives the current-time view; each tick applies it and then
     * flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the looper of the thread that builds it,
     * which for an activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and reset to -1 once used, whether or not a track was actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding callbacks. On connect the screen and the service settle on one playlist and
     * any pending auto-play is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is null-checked below
            // before any use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons reflect whatever the
            // service is already doing.
            updatePlayerControls();
            // A service paused on this screen's list restarts the blinking time display, as a
            // Paused state broadcast would.
            if(audioService != null && isPlaylistActive()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty list that is the same
            // playlist, the screen adopts the service's instance so current index and order follow
            // playback. If the service holds nothing, it receives this screen's list. A non-empty
            // but different list in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over the generic request for track 0;
                // both requests are cleared after one try.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn from the stored modes, which take precedence over whatever
            // the service's list carries.
            updateShuffleIndicator(Audio589601.this.getShuffleMode());
            updateRepeatIndicator(Audio589601.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding callbacks: the connected service is given its files, shared with the adapter
     * and checked against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Both cache files are named to the service before the adapter receives it and before
            // startCacheSync walks the playlist against its entries.
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio589601_cache.dat");
            // The adapter may not exist yet while the playlist is still loading; refreshAdapter
            // hands it the service when it creates the adapter.
            if(recyclerView.getAdapter() != null) {
                ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the context menu fall back to intents sent to
            // AudioCacheService and makes the cache sync skip its work.
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Blinks the current-time view while playback is paused: each run shows or hides the view.
     * Paused states start it, and startTitleBlink stops it and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audio589601.this.currentTimeView != null) {
                Audio589601.this.currentTimeView.setVisibility(Audio589601.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio589601.this.titleBlinkVisible = !Audio589601.this.titleBlinkVisible;
            }

        }
    });
    /**
     * Keeps the seek bar and elapsed time moving: it reads the service position and reposts itself
     * every 1000 ms while the service reports playing, so the loop ends by itself once playback
     * stops. A position of -1 means none is known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio589601.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds the share text for an item. A non-empty title is followed by whichever of artist,
     * album and year are present, comma separated in parentheses; a remote item adds its URI after
     * a space; with no title the URI alone is used. For example title Song, artist A, no album and
     * year 1999 gives Song (A, 1999). A null item leaves the inner text empty. The result is
     * formatted into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if(item != null) {
            String sNowPlaying = item.title;
            if(sNowPlaying != null && sNowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail is present. Title Song with
                // only album B and year 2001 takes the album branch and gives Song (B, 2001).
                if(showArtist || showAlbum || showYear) {
                    sNowPlaying = sNowPlaying + " (";
                    if(showArtist) {
                        sNowPlaying = sNowPlaying + artist;
                        if(showAlbum) {
                            sNowPlaying = (sNowPlaying + ", " + album);
                        }

                        if(showYear) {
                            sNowPlaying = (sNowPlaying + ", " + year);
                        }
                    } else if(showAlbum) {
                        sNowPlaying = sNowPlaying + album;
                        if(showYear) {
                            sNowPlaying = (sNowPlaying + ", " + year);
                        }
                    } else if(showYear) {
                        sNowPlaying = (sNowPlaying + year);
                    }

                    sNowPlaying = (sNowPlaying + ")");
                }

                // Remote items get their address appended so the share text points at the stream
                // or file itself.
                if(item.isRemote()) {
                    if(sNowPlaying.length() > 0) {
                        sNowPlaying = (sNowPlaying + " ");
                    }

                    sNowPlaying = (sNowPlaying + item.uri);
                }

                text = sNowPlaying;
            } else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound-setting chain, run once write-settings access is known. Both
     * arguments are stored first so the permission result handler can find them. Without storage
     * permission it either shows a rationale dialog whose OK requests the permission or requests
     * it directly, and the answer arrives in onRequestPermissionsResult. With permission already
     * granted it calls setRingtone at once and clears the pending state. The second argument is
     * the list position.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldRequest) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of the confirm dialog, so it switches
                        // on which: cancel and any other value drop the pending request, OK
                        // requests storage permission.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used, so the result handler later maps it
                                // back to the sound type.
                                ActivityCompat.requestPermissions(Audio589601.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type; an unknown code does nothing but
            // still clears the pending state below.
            switch(requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM_SOUND:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. onCreate passes 0 or one day (86400000 ms), onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.SylaTia.Audio589601.PlaylistManager.action.LOAD", (Uri)null, this, Audio589601_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589601_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. The task and pending item are cleared before the
     * post, so a progress-dialog cancel arriving meanwhile finds no task to cancel. The dialog
     * work is posted to handler so it runs on the handler's thread whatever thread delivers the
     * result.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // request builds a new one and onPrepareDialog starts a fresh fetch.
                    Audio589601.this.removeDialog(3);
                    String shoutcast;
                    // A non-empty result is told apart by reference comparison with the instance
                    // DownloadResult.empty() returns.
                    if(result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title from the status page, the dialog title becomes the
                        // item title, a blank line and the song, for example Radio, an empty line,
                        // then Song; otherwise the item title alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + separator + separator + result.getSongTitle()) : (item.title);
                        // Builds the stream status block, one line each: online or offline (any
                        // status other than 0 counts as online), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        shoutcast = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no tags here, so artist, album and year are blanked and their
                    // rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    Audio589601.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, then redraws the
     * indicator, saves the mode and optionally toasts. Choosing SHUFFLE reshuffles the local list;
     * the service's list is reshuffled only when the screen has no list or the two differ in
     * order, so when both refer to one instance after onServiceConnected it is shuffled once, not
     * twice. Menu callers pass null text and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist target = null;
        if(audioService != null) {
            target = audioService.getPlaylist();
        }

        if(target != null) {
            target.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !target.hasSameOrder(playlist))) {
                target.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first, so from now on the
                // stored mode wins over any playlist's own field.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the mode on the shuffle button: SHUFFLE keeps the current drawable and colours it with
     * primaryColor, while SEQUENTIAL and any other mode reset the icon and use tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the screen's list directly,
     * then redraws the indicator and stores the mode under REPEAT_MODE, which getRepeatMode reads
     * first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch(mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The same click listener is attached to OK and cancel, and the cancel listener covers back
     * presses and outside touches, so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service reports playing and is playing this screen's
     * list; otherwise play shows. Buttons are looked up lazily and kept, and exactly one of the
     * two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean wasPlaying = playing && this.isPlaylistActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(wasPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(wasPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /** Returns false when the given URL is the one that last failed to yield metadata. */
    private boolean hasNewHtml(String url) {
        // A null URL also yields false, so onPrepareDialog shows basic details for it without
        // fetching anything.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The cache entry's file name is resolved against the service's directory; no service, a null
     * name or an empty name all count as missing.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getDirectory(), path).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the player without disturbing playback. When the
     * service already holds a list that does not match the screen's previous one, the new list is
     * handed over only if it is the same playlist, with its current index aimed at the track the
     * service is playing. The playback state is copied across first. With no service list the new
     * list is handed over directly; a null service or list does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.sync();
                // A service list that still matches the screen's previous list skips the index
                // search and keeps the new list's own index.
                if(!current.matches(this.playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        // The service is on some other playlist, so it keeps that list and nothing
                        // is handed over.
                        return;
                    }

                    // The service list's index is reused when it still points at the service's
                    // current item. Otherwise that item is searched in the new list by identity,
                    // then by URI; a track moved from position 4 to 2 by a reload gives 2. A
                    // failed search leaves -1, and only a valid index is applied.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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

                // Carries the service's play state into the new list so rows show it correctly.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * First step of the sound-setting chain where write-settings access is missing. It stores the
     * request, then asks through a confirm dialog; OK opens the system screen for this app, whose
     * return reaches onActivityResult with REQUEST_WRITE_SETTINGS, which then calls
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; anything but
                // the positive button drops the pending request.
                switch(which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app to show.
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * One Toast is created and reused, so a new message replaces the shown text instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    /**
     * Resolves the screen's two colours and paints the controls. An argument of -1 means take
     * primaryColor from the toolbar theme, keeping the previous value when no theme is set; any
     * other value is used as is. tintColor is the toolbar theme's secondary colour derived from
     * primaryColor, or primaryColor itself without a theme. Transport buttons, title and both
     * times use primaryColor; shuffle and repeat start in tintColor and are recoloured by mode in
     * their update methods.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.tintColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final step of the sound-setting chain. It checks in turn that external storage is mounted, a
     * playlist exists, the position is valid and the item is not a live stream, toasting a reason
     * at the first failure. A ringtone also needs a device with telephony; notification and alarm
     * sounds do not. SetRingtoneService does the work, receiving the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtone(int position, int soundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem selected = null;
                if(this.playlist.isValidIndex(position)) {
                    selected = this.playlist.getItem(position);
                }

                if(selected != null) {
                    if(selected.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up once and keeps it; with no such view in the layout the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts a track from this screen's list. The local current index is set first, the item comes
     * from the adapter, and only with both an item and a service is the list handed to the service
     * and a play intent carrying TRACK_INDEX started. Without an adapter, item or service nothing
     * happens beyond the index change.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets updatePlayerControls, whose title check includes
            // a null view, replace the title with the service's now-playing text.
            this.trackTitleView = null;
            // When not bound, the same intent is used to bind; onServiceConnected then refreshes
            // the controls.
            if(this.serviceBound) {
                updatePlayerControls();
            } else {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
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

    /**
     * Gives the analytics event name audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Case labels match by
     * value, not position, so TYPE_ALARM placed after default still reaches the alarm string; 3
     * and every other value throw IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResourceId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
        }

        return this.getString(stringResourceId);
    }

    /**
     * statusText is recorded even when the view is absent, so the title can be restored from the
     * instance state and compared later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service and saves it
     * afterwards. The built playlist is staged through setCurrentPlaylist before the intent is
     * sent. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.SylaTia.Audio589601.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio589601_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same playlist name as the direct build in onCreate.
        expander.name = "Audio589601/playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored modes go into the rebuilt list so a refresh does not reset shuffle or repeat.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589601_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589601_track_files);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589601_track_titles);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589601_track_descriptions);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589601_track_types);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589601_playlist.json");
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list view and then honours pending auto-play. The first
     * call creates the adapter, passing this activity as its three listeners and handing it the
     * cache service, which may still be null; later calls only swap the list. The saved scroll
     * position is reapplied each time.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            RecyclerView.Adapter ra = this.recyclerView.getAdapter();
            if(ra == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589601));
                ((PlaylistAdapter)this.recyclerView.getAdapter()).setCacheService(this.cacheService);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                // Auto-play starts a track only when the service is stopped, or paused on a
                // different list; a service paused on this same list stays paused. For example
                // autoPlayTrack 3 with the service paused on this list plays nothing, yet the
                // request is still cleared.
                if(this.autoPlayTrack >= 0) {
                    boolean me = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !me) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing is pending, so pendingAutoPlay needs no reset.
                    if(!this.pendingAutoPlay) {
                        return;
                    }

                    boolean me = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !me) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode comes first. loadRepeatMode supplies OFF when the key is missing, so the
     * playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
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

    /**
     * valueOf needs the stored text to be an exact constant name; anything else throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.RepeatMode.valueOf((prefs.getString("REPEAT_MODE", (Playlist.RepeatMode.OFF.name())))):null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.ShuffleMode.valueOf((prefs.getString("PLAYLIST_MODE", (Playlist.ShuffleMode.SEQUENTIAL.name())))):null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Records the first fully visible row; -1, which the layout manager returns when no row is
     * fully visible, is stored as 0. The playlist's player state and current index are stored
     * alongside it.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Check asked by many control paths: the service exists and holds the same playlist as this
     * screen. Service-facing controls are disabled or act on the local list when it is false.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from VERSION_CODES.M on; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * PHONE_TYPE_NONE is 0, so a device reporting it has no telephony; a missing TelephonyManager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Compares with the text Environment reports for mounted storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before
     * onCreateOptionsMenu has captured the item, the request is remembered in progressWhenReady
     * and replayed there.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Also forgets any remembered request, so a later menu build does not show progress again.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. With this screen's list in the service, it
     * enables seeking, sets range and times from a prepared service and starts the progress loop
     * while playing. Otherwise it disables seeking, zeros both times, shows no_track, stops the
     * blink and redraws the rows.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    int requiredText;
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set, or the title still reads no_track, so a service
                    // error message already shown as the title is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle((this.audioService.getNowPlayingText()));
                    }

                    // Position and duration of -1 mean unknown and show 0:00; the seek bar max is
                    // the duration, in the same units as the position.
                    requiredText = this.audioService.getCurrentPosition();
                    String formattedTime;
                    if(requiredText != -1) {
                        this.seekBar.setProgress(requiredText);
                        formattedTime = TimeFormatter.format(requiredText);
                    } else {
                        this.seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }

                    this.setCurrentTimeText(formattedTime);
                    requiredText = this.audioService.getDuration();
                    String formattedTime1;
                    if(requiredText != -1) {
                        formattedTime1 = TimeFormatter.format(requiredText);
                    } else {
                        formattedTime1 = "0:00";
                    }

                    this.setTotalTimeText(formattedTime1);
                    if(this.audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which stops itself once playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each call. User drags seek the service only while
                // this screen's list is in the service, but the elapsed time label follows the
                // thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlaylistActive()) {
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
                this.updatePlayPauseButtons((this.audioService.isPlaying()));
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startTitleBlink();
                // Rows are redrawn so none keeps showing a playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * The playlist is staged through setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589601.PlaylistManager.action.SAVE", (Uri)null, this, Audio589601_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589601_playlist.json");
        Audio589601_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blinker and leaves the time visible, as done when playback leaves the paused
     * state. Nothing happens before the time view has been looked up.
     */
    private void startTitleBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0) {
            this.playTrack(position);
            Audio589601.buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 19 delete download. The item id carries the list position. The
     * ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; a null item gets the
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtone.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE, which offers both
                // download entries. The checks run in order: a queued or running download offers
                // cancel, a finished download offers delete, anything else offers download and
                // play plus download.
                CacheItem.CacheState cacheState = this.cacheService != null ? this.cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if(this.cacheService != null && this.cacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }

    }

    /**
     * Names reported for analytics: the screen title here and the type Audio below.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio589601_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access was granted and a request is still
     * pending, the chain continues with the storage permission step; if not, the request is
     * dropped. super sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes every control button. Play and pause need the service; previous and next go through
     * the service only when this screen's list is in it, and otherwise move the local current
     * index and redraw the rows; shuffle and repeat change modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play first hands this screen's list to the service and resets its retry
                    // count, so the play request applies to this list, starting at its current
                    // index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio589601.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent intent;
                if(id == R.id.pause) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if(id == R.id.stop) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if(id == R.id.prev) {
                    if(this.isPlaylistActive()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter rl = this.recyclerView.getAdapter();
                        if(rl != null) {
                            rl.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlaylistActive()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rl = this.recyclerView.getAdapter();
                        if(rl != null) {
                            rl.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                    // toast.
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
                    }
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu; -1 goes to super. Groups 1 to 3
     * first need write-settings permission and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items with an item id of -1 carry no list position and go straight to super.
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            AudioItem selected;
            // Every handled group returns true below, even when its feature switch is off or no
            // work was done.
            switch(groupId) {
                // Groups 1 to 3 go through requestWriteSettingsPermission when write access is
                // missing and otherwise straight to requestRingtonePermission; the position rides
                // along as the second argument.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_STORAGE_FOR_RINGTONE, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Share uses buildTrackLabel for the row's item, falling back to the app name when
                // the label is empty, and hands the text to the system share chooser as plain
                // text.
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            selected = this.playlist.getItem(position);
                            if(selected != null) {
                                String text = this.buildTrackLabel(selected);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 then starts the fetch that item needs.
                case 6:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            this.pendingInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play builds a PLAY intent for AudioService carrying the track
                // index, playlist id, the manager's action prefix, the title when present and a
                // pending intent that loads the saved playlist file; the cache service receives it
                // wrapped as its autoplay intent. Each PendingIntent gets a new request code from
                // IdGenerator, which keeps them distinct from other pending intents for the same
                // service.
                case 11:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589601_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio589601_PlaylistManager.newLoadIntent(this, "Audio589601_playlist.json");
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                            if(pendingPlay != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes by intent to AudioCacheService with AUTOPLAY
                                // set.
                                if(this.cacheService != null) {
                                    this.cacheService.download(selected.uri, false, true, pendingPlay);
                                } else {
                                    intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SylaTia.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingPlay);
                                    this.startService(intent);
                                }

                                Audio589601.buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download, by direct call or by intent with AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selected.uri);
                            } else {
                                intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one the choice does nothing.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 play the row's track.
                case 14:
                case 15:
                    this.playTrack(position);
                    Audio589601.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Groups 16 to 18 act on the row's track. wouldPlay is true only when this
                // screen's list is the service's and the row is its current index. 16 pauses and
                // 17 stops only in that case; 18 rewinds a current track in the service and, with
                // a cache service bound, resets the stored cache position to 0 for any track, then
                // redraws the rows.
                case 16:
                case 17:
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean wouldPlay;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            wouldPlay = true;
                        } else {
                            wouldPlay = false;
                        }

                        if(groupId == 16 && wouldPlay) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if(groupId == 17 && wouldPlay) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if(groupId == 18) {
                            boolean removed = false;
                            if(wouldPlay) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if(this.cacheService != null) {
                                    this.cacheService.setPosition(this.playlist.getUri(position), 0);
                                }

                                removed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(position), 0);
                                removed = true;
                            }

                            if(removed) {
                                RecyclerView.Adapter rl = this.recyclerView.getAdapter();
                                if(rl != null) {
                                    rl.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy, by direct call or by a DELETE intent to the cache
                // service.
                case 19:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            if(this.cacheService != null) {
                                this.cacheService.delete(selected.uri);
                            } else {
                                intent = new Intent("com.SylaTia.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", selected.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in dependency order: the local broadcast manager used by onStart, the
     * inflated control bar before its buttons are looked up, the list view, restored state,
     * auto-play from the launching intent, the playlist, then volume stream, ad, rotation and
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInforOrDownloadDialog = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio589601_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it with a stub-supplied id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as click listener; buttons absent from the layout
        // are skipped.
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

        ImageButton indicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, sparing it
        // a relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeId(this);
        }

        // Restores what onSaveInstanceState wrote, so the keys must match it exactly. A restored
        // pending info item means the progress dialog was up, which forces a fresh playlist load
        // below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingInfoItem != null) {
                showingInforOrDownloadDialog = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        Intent intent = this.getIntent();
        // The auto-play extra is honoured only on a fresh start, so recreation does not start the
        // track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index triggers auto-play from onCreate.
        this.pendingAutoPlay = false;
        // With no manager work pending, the result of Playlist.isExpandable decides the path. When
        // it holds, the list is loaded from its saved file; otherwise it is built directly from
        // the resource arrays. A restored track-info or progress dialog asks for a max age of 0
        // instead of 24 hours.
        if(!Audio589601_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589601_track_types, R.array.Audio589601_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = this.showingTrackInfo?0L:(showingInforOrDownloadDialog?0L:86400000L);
                this.loadPlaylist(maxAge);
            } else {
                // The direct build uses the same name, source and owner as expandPlaylist, and
                // refreshAdapter shows it at once since no manager broadcast will follow.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589601/playlist_39";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio589601_track_files, R.array.Audio589601_track_titles, R.array.Audio589601_track_descriptions, R.array.Audio589601_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy its result broadcast will deliver the list. On a fresh
            // start the expandable flags are recomputed; after recreation the restored values are
            // kept.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589601_track_types, R.array.Audio589601_track_files);
            }

            // Progress is shown only when an expansion is under way.
            if(Audio589601_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 wraps trackInfoView, which onPrepareDialog fills each
     * time it is shown; OK and cancel both clear showingTrackInfo so a recreated activity does not
     * reopen it. Id 3 is an indeterminate progress dialog whose cancel aborts the running info
     * task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage((this.getString(R.string.getting_track_info)));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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

    /**
     * Shows share as an action (2 is SHOW_AS_ACTION_ALWAYS) or removes it. The refresh item is
     * kept and captured only when needRefreshAction is set, and a progress request made earlier is
     * replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the pending item and the service reference and stops the
     * blinker before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshAdapter scrolls the rebuilt
     * list back to it. Repeat choices count as handled only with a playlist; the shuffle choices
     * leave handled false, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio589601.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: with a prepared service, its now-playing text unless it reads
                // no_track, plus the current item's address for remote items; otherwise the label
                // of the playlist's current item; empty text falls back to the app name.
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text =(this.getString(R.string.listening_to, title));
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = (text + " ");
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the progress dialog (id 3) it starts the
     * fetch the pending item needs; for the info dialog (id 2) it copies the stored fields into
     * the views, hiding each heading, divider and text whose value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView tv;
        if(id != 2) {
            if(id == 3) {
                AudioItem infoItem = this.pendingInfoItem;
                if(infoItem != null) {
                    // Live streams fetch their status page by URL unless that URL failed last
                    // time, in which case basic details show at once.
                    if(infoItem.type.isLiveStream()) {
                        if(this.hasNewHtml(infoItem.uri)) {
                            this.pendingInfoItem = infoItem;
                            MetadataCallback callback = new MetadataCallback(this, infoItem);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{infoItem.uri});
                        } else {
                            this.showTrackInfo(infoItem, DownloadResult.empty());
                        }
                    } else {
                        this.pendingInfoItem = infoItem;
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, infoItem);
                        // Files fetch their tags: assets are opened as file descriptors from the
                        // app's assets, other items are read from their URI.
                        if(infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.infoTask = assetTask;
                            try {
                                String fileName = infoItem.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // The asset path joins the playlist folder and the item URI:
                                // folder music and URI a.mp3 give music/a.mp3, while a null or
                                // empty folder uses the URI alone.
                                String name = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(name)});
                            } catch (IOException e) {
                                // An asset that cannot be opened shows basic details; the post
                                // lets the current prepare finish before the progress dialog is
                                // removed and the info dialog opened.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new TrackInfoReadyRunnable(this, infoItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else if(this.handler != null) {
                    // With no pending item there is nothing to wait for, so the progress dialog is
                    // removed once the current show completes.
                    this.handler.post(new RemoveInfoProgressRunnable(this));
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(tv != null) {
                // A missing or empty title shows the track_has_no_title string.
                tv.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title)));
            }
            // Each detail row has a heading, a divider line and a text, and all three show or hide
            // together; the album, year, status and description rows below follow the same
            // pattern.
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // This row holds the stream status block from showTrackInfo, which is empty for files.
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // The description also restores the saved scroll offset, posted so it runs after the
            // text has been laid out.
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; ONE_TRACK and ALL_TRACKS map to their own entries and any other mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatMode;
        if(shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if(shuffleSubMenu != null) {
                int shuffleId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                repeatMode = shuffleSubMenu.findItem(shuffleId);
                if(repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeat = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(currentRepeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem mi = repeatSubMenu.findItem(repeatId);
                if(mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request. The request code gives the sound type and
     * pendingRingtoneType supplies the list position; a grant continues to setRingtone, while a
     * denial or an empty result does nothing. The pending state is cleared in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * On return to a screen whose list goes through the manager, the saved status decides:
     * EXPANDED rebuilds the list from resources, SAVED reloads the file if younger than a day, and
     * any other status keeps the current list. The ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589601_PlaylistManager.readStatus(this);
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

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
        savedInstanceState.putInt("PendingRequestCode", this.pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", this.pendingRingtoneType);
    }

    /**
     * Connects to both services and registers the four local receivers, each guarded so a repeated
     * start does nothing twice, then refreshes the controls. onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Player broadcasts: state, now-playing text, position, track change and error.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Outcome broadcasts of the ringtone service.
        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Manager results for this screen's playlist.
        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589601.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Cache status, loaded and error broadcasts.
        if(this.cacheReceiver == null) {
            filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both service bindings, pending ones included, and all receivers, and
     * drops cached views so the next start looks them up again. Hiding refresh progress also
     * forgets a remembered progress request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio589601_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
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

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means none, so the bar keeps its background; the title colour then drives
     * applyThemeColors, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    /**
     * Layout used as the screen's content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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
     * Handles the manager's results. A loaded or expanded list is taken from the manager's static
     * slot, given the stored modes, reconciled with the player, shown and reflected in the
     * indicators. A missing saved file triggers an expansion from resources, and an ERROR with
     * status ERROR_EXPANDING hides the refresh progress. SAVED is accepted without action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doFilterUpdate;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist loaded;
            if("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the screen's previous one: the new list is pushed when the service has no list
                // or was already on this playlist.
                if(audioService != null) {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        doFilterUpdate = true;
                    } else {
                        doFilterUpdate = false;
                    }
                } else {
                    doFilterUpdate = false;
                }

                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                loaded = Audio589601_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again, so the file picks up the modes just applied.
                    savePlaylist();
                    if(doFilterUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();
                    // Restarts the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if(audioService != null && isPlaylistActive()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                return;
            }

            if("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resource arrays.
                expandPlaylist();
                return;
            }

            if("com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null) {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        doFilterUpdate = true;
                    } else {
                        doFilterUpdate = false;
                    }
                } else {
                    doFilterUpdate = false;
                }

                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                loaded = Audio589601_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if(doFilterUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is hidden even when no list was delivered.
                hideRefreshProgress();
                return;
            }

            if(!"com.SylaTia.Audio589601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio589601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Rows show their track's download state, so every cache broadcast redraws the list. A
         * loaded cache is checked against the files on disk. An error shows its message, which
         * the service puts in ERROR_MESSAGE or, for a download, in FILE.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                // A freshly loaded cache is checked against the playlist and the files on disk.
                startCacheSync();
            } else if("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }

        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Mirrors player broadcasts into the control bar, but only while the service holds this
     * screen's list; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistActive()) {
                return;
            }

            if(!"com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                if("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int newPos = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }

                } else {
                    // Empty now-playing text shows no_track. Non-empty text is replaced by an
                    // empty title when the service has stopped and the title currently shows
                    // something other than no_track.
                    if("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                        if(text != null && text.length() != 0) {
                            if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = getString(R.string.no_track);
                        }

                        setTrackTitle(text);
                    } else if(!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                            && "com.SylaTia.broadcast.ERROR".equals(action)) {
                        // Only ERROR reaches here, since TRACK_CHANGED needs no work; the
                        // service's message replaces the title and a missing message leaves it as
                        // it is.
                        String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }

                }
            } else {
                String stateStr = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; a missing extra or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Stopped clears the position and buttons, stops the blink and blanks any
                    // title other than no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        String curText = statusText;
                        if(curText != null && !curText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full control update, which also restarts the progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button with the position
                    // reset.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Result handler for live stream status fetches started from onPrepareDialog; both outcomes
     * end in showTrackInfo.
     */
    final class MetadataCallback implements StreamInfoTask.Listener {
        private Audio589601 activity;
        private AudioItem item;

        MetadataCallback(Audio589601 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A status page that gave no status (DownloadResult.empty()) counts as a page that failed
         * to load.
         */
        @Override
        public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
            if(result == DownloadResult.empty()) {
                onWebPageLoadError(this.item.uri);
                return;
            }
            activity.showTrackInfo(this.item, result);
        }

        /**
         * Records the failed URL so the next request for the same stream shows basic details
         * without fetching.
         */
        public final void onWebPageLoadError(String url) {
            activity.lastBadHtml = url;
            activity.showTrackInfo(this.item, DownloadResult.empty());
        }
    }

    /**
     * Result handler for tag reads of files and assets. Unlike MetadataCallback it fills the
     * fields and opens the dialog itself, without posting to the handler.
     */
    final class TrackInfoLoadedCallback implements StreamInfoTask.Listener {
        private Audio589601 activity;
        private AudioItem item;

        TrackInfoLoadedCallback(Audio589601 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
            activity.infoTask = null;
            activity.pendingInfoItem = null;
            activity.removeDialog(3);
            // Unread tags (null) or an empty tag title fall back to the item title.
            activity.trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : this.item.title;
            // Album, artist and year come straight from the tags and may be null; onPrepareDialog
            // hides rows for null or empty values.
            activity.trackInfoAlbum = tags != null ? tags.album : "";
            activity.trackInfoArtist = tags != null ? tags.artist : "";
            activity.trackInfoYear = tags != null ? tags.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** Shows the basic track details when the asset's tags could not be read. */
    static final class TrackInfoReadyRunnable implements Runnable {
        private Audio589601 activity;
        private AudioItem item;

        TrackInfoReadyRunnable(Audio589601 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog (id 3) when there is no item to fetch; posted by
     * onPrepareDialog.
     */
    static final class RemoveInfoProgressRunnable implements Runnable {
        private Audio589601 activity;

        RemoveInfoProgressRunnable(Audio589601 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the storage on a background
     * thread, then redraws the rows on the main thread if any record changed. It reads the
     * activity's fields directly and stops early once cancelled by startCacheSync or onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589601 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            // No playlist or no cache service means nothing to check, and false is returned.
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                int i;
                String url;
                AudioItem item;
                CacheItem ci;
                boolean samePlaylistAndTrack;
                CacheItem.CacheState newState;
                if(activity.audioService != null) {
                    // With the player bound, each item is also compared with the playing track so
                    // play-state records can be corrected.
                    boolean playlistPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current track, and playlistPlaying also gates the checks below.
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    for(i = 0; i < size && !isCancelled(); ++i) {
                        item = currentPlaylist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            samePlaylistAndTrack = item.isSameAs(currentTrack);
                            // The downloaded flag is cleared when storage is not readable or the
                            // file is gone. A DOWNLOADED state without the flag is either
                            // confirmed or reset to NONE.
                            if(activity.cacheService.contains(url)) {
                                ci = activity.cacheService.getItem(url);
                                if(ci.downloaded) {
                                    boolean fileExists = storageReadable && activity.cachedFileExists(ci.fileName);
                                    if(!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReadable && activity.cachedFileExists(ci.fileName);
                                    if(fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                newState = ci.state;
                                // Queued downloads are resubmitted only while storage is writable.
                                if(storageWritable && newState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !samePlaylistAndTrack)) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // when its track is not the one playing from this list; after
                                    // a track switch, for example, the previous row's PLAYING
                                    // becomes STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves it unchanged.
                            if(playlistPlaying && samePlaylistAndTrack) {
                                boolean changingState = false;
                                newState = null;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    changingState = true;
                                } else if(activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    changingState = true;
                                }

                                if(changingState) {
                                    activity.cacheService.setState(url, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags and DOWNLOADED states are
                    // reconciled.
                    int size = currentPlaylist.size();

                    for(i = 0; i < size && !isCancelled(); ++i) {
                        item = currentPlaylist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            if(activity.cacheService.contains(url)) {
                                ci = activity.cacheService.getItem(url);
                                if(ci.downloaded) {
                                    boolean fileExists = storageReadable && activity.cachedFileExists(ci.fileName);
                                    if(!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReadable && activity.cachedFileExists(ci.fileName);
                                    if(fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The Boolean from doInBackground decides the redraw; a cancelled task skips it.
            if(!this.isCancelled() && ((Boolean)changed).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if(ra != null) {
                    ra.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
