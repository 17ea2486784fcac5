/*
 * Shows one fixed playlist of audio tracks with music controls, playing it through a bound
 * AudioService and downloading tracks through a bound AudioCacheService. The playlist is built
 * from resource arrays or comes from Audio589549_PlaylistManager, which loads, expands and saves
 * it and replies with local broadcasts. The receivers then merge the result with the service's own
 * list and hand it over. The shared playlist field, the service references and the bind flags tie
 * these paths together: onStart binds both services and registers four receivers, and onStop
 * undoes all of it. A track's context menu leads to playback, downloads, sharing, track info, and
 * a permission chain that ends in SetRingtoneService.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Listens to its own control buttons and to the adapter's row clicks and row context menus. Holds
 * one playlist at a time, which it shares with the audio service once both refer to the same list.
 * Broadcast receivers keep the view in step with the playlist manager, the audio service and the
 * cache service.
 */
public class Audio589549 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Forms the first part of the playlist name "Audio589549/playlist_26" given to every expander
     * built here, both for the direct resource build and for expansion by the manager.
     */
    private static final String PLAYLIST_ID = "Audio589549";

    /**
     * Gives "com.SylaTia.AudioActivity".
     */
    private static final String PREFS_NAME = "com.SylaTia" + '.' +
            "AudioActivity";

    static private boolean sEnabled;

    /**
     * Keys of the instance-state Bundle. Each is written in onSaveInstanceState and read back in
     * onCreate into the field of the matching name. PENDING_RINGTONE_TYPE holds
     * permissionTrackIndex, the track index. The request code (1, 2 or 3) goes under
     * PENDING_REQUEST_CODE.
     */
    static private final String LAST_HTML = "LastBad7Html";
    static private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String STATUS_TEXT = "StatusText";
    static private final String PENDING_REQUEST_CODE = "PendingRequestCode";
    static private final String PENDING_RINGTONE_TYPE = "PendingRingtoneType";

    /**
     * These three keys carry the refresh-menu state across recreation, so a rotation during an
     * expansion can show the progress action again and keep the refresh item.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * One checker is created once for the class and shared by every instance. isParentReachable
     * asks it about the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker;

    static {
        sEnabled = true;
        themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Both are set in onCreate. layoutManager also supplies the first fully visible row for
     * saveScrollPosition and takes the restored row in restoreScrollPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share actions pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * Last text passed to setTrackTitle, even when no title view was found. Several branches
     * compare it with the no_track string to tell a real title from the placeholder. It is saved
     * under STATUS_TEXT.
     */
    private String statusText;

    /**
     * Contents of the track-info dialog. showTrackInfoAsync fills them and onPrepareDialog reads
     * them. They are kept in fields so the dialog can be rebuilt after recreation without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The view inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    View trackInfoView;

    /**
     * True from the moment showTrackInfoAsync shows the info dialog until OK or cancel closes it.
     * A true value also makes onCreate ask the manager for a playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. Context group 6 sets it before showing the progress
     * dialog. onPrepareDialog starts the fetch for it. It is cleared when the result is shown,
     * when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info fetch, one of MetadataTask, AssetInfoTask or StreamInfoTask. It is kept so
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags handed over by the file and asset callbacks. showTrackInfoAsync takes them once and
     * sets the field back to null, so tags from one track never show for the next.
     */
    private AudioItem trackInfoTags;
    /**
     * Uri of the last track whose info callback arrived. isHtmlChanged compares against it, so a
     * second info request for the same live stream shows the dialog without starting another
     * fetch.
     */
    volatile String lastFetchedHtml;

    /**
     * The list shown in the RecyclerView. It is replaced when the manager delivers a list, and
     * replaced by the service's instance on connect when both describe the same playlist.
     */
    private Playlist playlist;
    private boolean retainingConfig;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need the manager. In that
     * case the list is loaded through the manager, saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Toolbar refresh action. Its action view is expanded to show progress during an expansion. It
     * is null while the menu has not been created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu then starts the
     * progress on the new refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next adapter refresh or service connection plays track 0 if the service is
     * idle. Both paths reset it once they act.
     */
    private boolean refreshPending;
    private AdController pendingLoader;
    /**
     * Request code of the ringtone flow still in progress: 1 ringtone, 2 notification sound, 3
     * alarm, -1 none. It is saved across recreation and reset to -1 at every end of the flow.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode. -1 when no request is pending.
     */
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track to start on its own, taken from the launching intent's "AutoPlayTrack" extra on first
     * creation. -1 means none. It is cleared once refreshAdapter or onServiceConnected has dealt
     * with it.
     */
    private int autoPlayTrack = -1;

    /**
     * True only for the MEDIA_MOUNTED state. A read-only mount gives a different state and counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns "audio_event": the lower-cased type name plus a suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast instead of
     * creating another.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Tint for the main controls and the active indicators. applyThemeColor replaces it from the
     * toolbar theme or from a swatch colour.
     */
    private int tintColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColor derives it from tintColor.
     */
    private int secondaryTintColor = -536870913;
    private int toolbarColor;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays set after a
     * disconnect and is only cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once connected. bindRequested becomes true as soon as bindService
     * is called, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The one cache reconciliation pass allowed at a time. startCacheSync cancels the old pass
     * before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Capability switches, all true here. The first three gate the sound-setting context entries,
     * canShare gates the context share entry, and canShareInMenu keeps or removes the toolbar
     * share item.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean canShareInMenu = true;
    /**
     * Category added to every receiver filter registered in onStart.
     */
    private static final String INTENT_URI = "android.intent.category.DEFAULT";

    /**
     * State of the blink. Each tick shows or hides the elapsed-time view and then flips this flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Started when playback pauses so the elapsed time flashes. stopTitleBlink stops it and leaves
     * the view visible. The tick does nothing until currentTimeView has been looked up.
     */
    private BlinkController titleBlinker = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);

                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /**
     * Created with the activity, so it posts to the main thread. Info results from background
     * tasks reach the UI through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Handles the playlist manager's replies: a loaded list, a missing one, an expanded one, a
     * save and an error. Each delivered list becomes the activity's playlist and is merged with
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced. It is true when the
                // service has no playlist or has the same one as this screen, and only then is the
                // new list pushed to the service below.
                boolean playlistInstalled = (audioService != null);
                if (playlistInstalled) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playlistInstalled = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // Modes are read before the swap so the loaded list takes on the saved or current
                // modes instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleModeOrDefault();

                Playlist loadedPlaylist =
                        Audio589549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Writes the loaded list back through the manager, so its modes and position
                    // are saved with it.
                    savePlaylist();
                    if (playlistInstalled) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Reached only for a loaded list. An expansion reply skips it and stops the
                    // refresh progress instead.
                    refreshPlaybackUi();

                    //
                    // Make the elapsed time flash while playback is paused.
                    //
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState
                                capturedState = audioService.getState();
                        if ((capturedState == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays. The
                // manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that the list is not saved here. The
                // expand request asked the manager to save after expanding.
                boolean playlistInstalled = (audioService != null);
                if (playlistInstalled) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playlistInstalled = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleModeOrDefault();

                Playlist loadedPlaylist =
                        Audio589549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (playlistInstalled) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a list arrived, so the refresh spinner never stays on after
                // an expansion reply.
                stopRefreshProgress();
            }
            else if ("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SylaTia.Audio589549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString
                        = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects the extra to hold an exact PlaylistStatus name. Any other
                    // string throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

        /**
         * Carries the service's position and player state over to a freshly delivered list. When
         * the service holds a different playlist, the service is left alone and the method returns
         * early.
         */
        private void mergePlaylist(
                Playlist playlist)
        {
            if ((audioService != null) && (playlist != null)) {
                int servicePosition;
                int loadedPosition;

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.sync();
                    // matches is checked against the activity's field, which the caller has just
                    // set to this same list. When the service already holds that instance, the
                    // position step is skipped.
                    boolean samePlaylistInstance =
                            servicePlaylist.matches(Audio589549.this.playlist);
                    if (!samePlaylistInstance) {
                        boolean samePlaylistId =
                                servicePlaylist.isSamePlaylist(playlist);
                        if (samePlaylistId) {
                            // The service's own index is trusted only if it points at the item the
                            // service is playing. Otherwise the playing item is looked up in the
                            // new list, first by equality and then by uri. Example: service index
                            // -1 while it plays item X, and X sits at index 5 in the new list, so
                            // the new list's index becomes 5.
                            servicePosition = servicePlaylist.getCurrentIndex();
                            if ((servicePosition == -1) ||
                                    !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                                AudioItem captureItem = audioService.getCurrentItem();
                                servicePosition = -1;
                                if (captureItem != null) {
                                    loadedPosition = playlist.indexOf(captureItem);
                                    if (loadedPosition == -1) {
                                        loadedPosition = playlist.indexOfUri(captureItem.uri);
                                    }
                                    servicePosition = loadedPosition;
                                }
                            }

                            // A position that could not be found stays -1, which is passed on only
                            // if isValidIndex accepts it.
                            if (playlist.isValidIndex(servicePosition)) {
                                playlist.setCurrentIndex(servicePosition);
                            }
                        }
                        else {
                            return;
                        }
                    }

                    // Reached for the same instance or the same playlist id, so the list reflects
                    // whether the service is playing, paused or stopped.
                    playlist.playerState = audioService.getState();
                }

                // Reached both for a matching playlist and when the service had no playlist at
                // all. retryCount is reset because a new list is being handed over.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show each track's download state, so the list is redrawn on every cache
            // broadcast. A loaded cache is checked against the files on disk; an error shows its
            // message, which a download puts in FILE.
            String action = intent.getAction();
            // Once the cache index is loaded, a pass checks each track's recorded state against
            // the files on disk and the player.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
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
     * Cancels a running pass and starts a new one over the current playlist.
     */
    private void startCacheSync()
    {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task is a static-style inner class that reads everything through this reference, so
        // it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException. Every caller here passes one of the three types.
     */
    private String getSoundTypeName(
            int soundType)
    {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid position, a non-stream track, and
     * telephony for ringtones. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check ends with a long toast.
     */
    private void setItemAsSound(
            int position,
            int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean deviceHasTelephony = true;
                        if (!hasTelephony()) {
                            deviceHasTelephony = false;
                        }
                        // A ringtone cannot be set on a device without a phone. Example: on a
                        // tablet with PHONE_TYPE_NONE, TYPE_NOTIFICATION goes ahead, while
                        // TYPE_RINGTONE gets the toast.
                        boolean desktopRingtone =
                                (!deviceHasTelephony && (soundType == RingtoneManager.TYPE_RINGTONE));
                        if (!desktopRingtone) {
                            // The service does the writing. Its RINGTONE_SET or ERROR reply comes
                            // back as a local broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string
                            .unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it. onStop does not clear this cache, so later calls reuse
     * the same view.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as for the current time. A layout without time_total silently skips the
     * text.
     */
    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every broadcast is dropped unless
     * the service holds this screen's playlist, so another screen's playback never changes this
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // do not respond when not playing this playlist
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {

                final String stateString =
                        intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra(
                        "com.SylaTia.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must hold a PlaybackState name. valueOf throws for anything
                // else, including a missing extra.
                final AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing :
                        refreshPlaybackUi();
                        // Pause shows while playing. Preparing also passes true so the user can
                        // pause a track that is still loading.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // A paused track keeps its position and title. Only the elapsed time starts to
                    // flash.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped :
                        if (progressBar == null) {
                            progressBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, a real title is blanked while the no-track placeholder is
                        // left in place.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Preparing :
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default :
                        break;
                }

                // The rows show play state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is only shown once refreshPlaybackUi has looked up the seek bar. It
                // is in the same unit as getDuration, which set the bar's maximum.
                if (progressBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format((seekPosition)));
                }
            }

            else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track placeholder. A real text that arrives
                // while stopped, with a real title already shown, blanks the title, matching the
                // Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        boolean titleFound = (statusText != null);
                        if (titleFound) {
                            titleFound = !statusText.equals(getString(R.string.no_track));
                        }
                        if (titleFound) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorString =
                        intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }

    }

    /**
     * Marks index as current, hands this playlist to the service and asks it to play that track.
     * Nothing further happens without an adapter item or a service. If the service is not bound
     * yet, it is bound with the same intent and onServiceConnected refreshes the view.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter is asked for the item, so a track can only be started once the adapter
            // exists.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Auto resume and the retry count are reset so an explicit choice starts fresh.
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Dropping the cached view makes refreshPlaybackUi rewrite the title from the
                // service, because a null view is one of its triggers.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            startIntent,
                            serviceConnection,
                            BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service is not
     * playing this screen's list, everything is reset to the idle look. It looks the seek bar up
     * again on each call because onStop clears it.
     */
    private void refreshPlaybackUi()
    {
        progressBar = (SeekBar)
                findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                // Until the service reports a prepared track, duration and position are unknown,
                // so the bar just sits at 0.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown, or when only
                    // the no-track placeholder is, so a title set by a broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String elapsedString;
                    // -1 from the service means no position. Example: -1 shows 0:00 with the bar
                    // at 0, while a valid position is drawn and formatted by TimeFormatter.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        elapsedString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        progressBar.setProgress(0);
                        elapsedString = "0:00";
                    }

                    setCurrentTimeText(elapsedString);

                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    else {
                        totalTimeString = "0:00";
                    }

                    setTotalTimeText(totalTimeString);

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // While playing, progressUpdater takes over and refreshes the bar every
                        // 1000 ms until playback stops.
                        progressBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser)
                            {
                                // Only drags by the user seek. Changes made by setProgress pass
                                // fromUser false, so updates from the service never loop back into
                                // a seek.
                                if (fromUser) {
                                    if (audioService != null) {
                                        // Checked again at drag time because the service may have
                                        // switched playlists since the listener was attached. The
                                        // time text still follows the drag.
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }
                        }
                );

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, settles which playlist
     * instance both sides share, and plays any track requested at launch.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection()
            {

                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service)
                {
                    ServiceBinder binder =
                            (ServiceBinder) service;
                    // The binder only carries a reference to the service object, which is read
                    // through get().
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    //
                    // Make the elapsed time flash while playback is paused.
                    //
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState
                                capturedState = audioService.getState();
                        if ((capturedState == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                    //
                    // Here, we make sure the playlist we started on
                    // matches the state of the service.
                    //
                    if (playlist != null) {
                        // Settles the shared list. A non-empty service list with the same identity
                        // replaces this screen's list, so positions and shuffle order match the
                        // service. An empty or missing service list is replaced by this one. A
                        // different non-empty service list is left as it is.
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if ((servicePlaylist != null) &&
                                    (servicePlaylist.size() != 0)) {
                                if (playlist.isSamePlaylist(servicePlaylist)) {
                                    playlist = servicePlaylist;
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    PlaylistAdapter adapter =
                                            (PlaylistAdapter) recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(servicePlaylist);
                                    }
                                }
                            }
                            else {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                            }

                            // A launch track wins over a pending refresh. Either one plays once
                            // and is then cleared. playTrack hands this list to the service, even
                            // if the service held another list.
                            if (autoPlayTrack >= 0) {
                                playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                refreshPending = false;
                            }
                            else if (refreshPending) {
                                playTrack(0);

                                refreshPending = false;
                            }
                        }
                    }

                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className)
                {
                    // Only the flag is cleared. audioService keeps its last value until onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Null while the cache service is not connected. The context actions then fall back to
     * starting it with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when bindService is called, so onStart binds only once and onStop unbinds even before
     * the connection arrives.
     */
    private boolean cacheBindRequested;

    /**
     * Connection to AudioCacheService. On connect it loads the shared cache index and this
     * screen's list file, gives the adapter the service for per-row download state, and starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {

                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service)
                {
                    ServiceBinder binder =
                            (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheBound = true;
                    audioCacheService.loadCache(AUDIO_CACHE_FILE);
                    // The list file name is this activity's id followed by "_cache.dat", giving
                    // "Audio589549_cache.dat".
                    audioCacheService.openCache("Audio589549" +
                            AUDIO_CACHE_LIST_FILE);
                    if (recyclerView.getAdapter() != null) {
                        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
                    }
                    startCacheSync();
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className)
                {
                    // Clearing the reference makes the context actions switch to intent-based
                    // requests until the service is bound again.
                    cacheBound = false;
                    audioCacheService = null;
                    pendingLoader = null;
                }
            };

    /**
     * Runs on a background thread and brings the cache service's per-track records in line with
     * the files on disk and the player. It returns a Boolean that tells onPostExecute whether to
     * redraw the list. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio589549 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(
                Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean refreshList = false;
            if ((currentList != null) && (activity.audioCacheService != null)) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                // With a bound audio service, a pass also updates play state and requeues queued
                // downloads. Without one, it only checks the downloaded flags.
                if (activity.audioService != null) {
                    boolean currentPlaylist =
                            currentList.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item is compared
                    // instead, and the currentPlaylist guard below keeps any track from being
                    // marked as playing.
                    AudioItem nowPlayingItem = currentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = currentList.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean nowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(path);
                                // A downloaded item keeps its flag only while storage is
                                // readable and its file still exists. Otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable &&
                                            activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again only when storage is writable
                                // and the item is downloadable and not a live stream.
                                if (storageWritable &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !nowPlaying)) {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The current track's state follows the player. Example: playing a
                            // local copy gives PLAYING, playing over the network gives STREAMING,
                            // and paused gives PAUSED.
                            if (currentPlaylist && nowPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // When the player is neither playing nor paused, the state
                                    // already recorded for the track is left untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(path, state);
                                refreshList = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flags are checked against the files. A
                    // record is counted as changed only when the code passes the continue checks.
                    int itemCount = currentList.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageReadable &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refreshList;
        }

        @Override
        protected final void onPostExecute(
                Object result)
        {
            // doInBackground always returns a boxed boolean, so the unboxing here never sees null.
            Boolean resultBool = (Boolean) result;
            if (!isCancelled() && resultBool && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Second part of the playlist name. It is appended after PLAYLIST_ID and a slash.
     */
    static private final String TEMP_FILE_NAME = "playlist_26";

    /**
     * Cache index shared through the cache service, loaded on every cache connection.
     */
    private static final String AUDIO_CACHE_FILE
            = "audio_cache.dat";

    /**
     * Suffix of this screen's cache list file. The activity id is put in front of it.
     */
    private static final String AUDIO_CACHE_LIST_FILE
            = "_cache.dat";

    /**
     * False without a cache service or for a null or empty name. Otherwise it checks the file
     * inside the cache service's directory. It is called from the background pass.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Records the text in statusText before touching the view, so comparisons and saved state see
     * it even when the layout has no title view.
     */
    private void setTrackTitle(String nowPlayingText)
    {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager and shows refresh
     * progress. The built, still-empty expander with the current modes and owner class is staged
     * as the manager's current playlist before the service starts. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.SylaTia.Audio589549.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio589549_PlaylistManager.class);

        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID + '/' + TEMP_FILE_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = this.getClass().getName();

        Audio589549_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589549_track_files);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589549_track_titles);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589549_track_descriptions);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589549_track_types);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589549_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean started = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }

        startProgressWhenReady = !started;
    }

    /**
     * Also clears the remembered request, so a menu created later does not start progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stages this screen's list as the manager's current playlist, then asks the manager to write
     * it to the shared json file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.SylaTia.Audio589549.PlaylistManager.action.SAVE",
                null,
                this,
                Audio589549_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589549_playlist.json");
        Audio589549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or points the existing adapter at the current list. It restores the scroll row and may start
     * a track. It does nothing without a RecyclerView.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio589549);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // The requested track starts only when the service is stopped, or paused on a
                // different list. A list that is already playing or paused here is not restarted.
                // autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean playlistMatches =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (refreshPending) {
                    boolean playlistMatches =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                }
                else {
                    // Nothing was requested, so refreshPending is left as it is.
                    return;
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service holds a list with the same identity as
     * this screen's, whatever the playback state. Every receiver and control uses it to tell
     * whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shuffle and repeat modes live in this named file, "com.SylaTia.AudioActivity".
     * The scroll position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Saves the scroll row on every pause so refreshAdapter can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();

        retainingConfig = false;
    }


    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index, in the activity's own preferences. commit writes synchronously before the
     * pause completes.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Before API 23 (M), writing system settings needs no runtime grant, so the answer is true.
     * From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as a phone. Only PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony
                = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isCurrent = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The saved preference wins. Because the read passes OFF as its default, the playlist, service
     * and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        Playlist.RepeatMode repeatMode =
                readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, this list and the indicator, then persists it under
     * REPEAT_MODE. The toast shows only for a non-empty message, so the menu paths pass null to
     * stay silent.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String successString)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (successString != null) {
            if (successString.length() > 0) {
                showToast(successString);
            }
        }
    }

    /**
     * Same rule as for repeat. The saved PLAYLIST_MODE value, with SEQUENTIAL as default, decides
     * unless getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        Playlist.ShuffleMode shuffleMode =
                readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this list and on the service's list, and persists it. Turning shuffle on
     * reorders the lists. Switching to SEQUENTIAL only sets the field and reorders nothing here.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String successString)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says its order differs
                // from this list's.
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (successString != null) {
            if (successString.length() > 0) {
                showToast(successString);
            }
        }
    }

    /**
     * Ignores null and empty text. Later messages reuse the one Toast, so only the newest text is
     * shown.
     */
    private void showToast(String successString)
    {
        if (successString != null) {
            if (successString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                            Audio589549.this,
                            "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(successString);
                    toast.show();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and applies the primary tint. Every other mode resets the
     * icon and applies the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE :
                    imageButton.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL :
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own icon. ALL_TRACKS and OFF share the repeat icon and differ only by
     * tint, with the primary tint marking an active mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK :
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF :
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    //---------------------------------------------------------
    // getParentClassNamesArray - class names of parent activities.
    //---------------------------------------------------------
    //
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, THEME_MATERIAL);
    }

    static private final String THEME_MATERIAL = "material";
    //
    //---------------------------------------------------------
    // getActivityTypeForAnalytics - activity type for analytics.
    //---------------------------------------------------------
    //
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Constant type label reported to the analytics code of the base class.
        return "Audio";
    }

    //
    //---------------------------------------------------------
    // getActivityTitleForAnalytics - activity title for analytics.
    //---------------------------------------------------------
    //
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589549_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //
    //---------------------------------------------------------
    // isDetailActivity - check if detail activity.
    //---------------------------------------------------------
    //
    @Override
    protected boolean isDetailActivity()
    {
        boolean isDetail = false;
        return isDetail;
    }

    //
    //---------------------------------------------------------
    // onCreate - create this activity.
    //---------------------------------------------------------
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A local copy of the flag. It also turns true when a saved info fetch is pending.
        // Together with the field, it decides the playlist age passed to loadPlaylist.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        //
        // Initialize UI
        //
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589549_activity_title);

        // Inflates the music controls into the stub. NO_ID keeps the id from the inflated layout,
        // which onToolbarSwatchReady later looks up as music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control is wired to onClick, which tells them apart by view id. The lookups
        // tolerate a layout that lacks a control.
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)
                findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)
                findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);

        // The list's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastFetchedHtml =
                    savedInstanceState.getString(LAST_HTML);
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was still running when the activity was recreated counts as showing
            // info, so the playlist is requested with age 0.
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved text straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_IS_EXPANDABLE);
            permissionRequestCode = savedInstanceState.getInt(PENDING_REQUEST_CODE, -1);
            permissionTrackIndex = savedInstanceState.getInt(PENDING_RINGTONE_TYPE, -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // When the manager is idle, an expandable list is loaded from the saved json file. The
        // one-day limit becomes 0 while track info is shown or pending. A plain list is built
        // directly from the four resource arrays and shown at once.
        if (!Audio589549_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589549_track_types,
                    R.array.Audio589549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // one day
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID + '/' + TEMP_FILE_NAME;
                Playlist.PlaylistExpander loaded = expander.addTracks(
                        this,
                        R.array.Audio589549_track_files,
                        R.array.Audio589549_track_titles,
                        R.array.Audio589549_track_descriptions,
                        R.array.Audio589549_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeOrDefault();
                loaded.repeatMode = getRepeatModeOrDefault();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            //
            // If the playlist is loading, we will assume it is ours.
            //
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio589549_track_types,
                        R.array.Audio589549_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio589549_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen change music volume instead of ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Takes the tint from the toolbar theme when given -1, or uses the given colour, then derives
     * the secondary tint and applies both to the controls. If the theme attribute does not
     * resolve, -1 leaves tintColor as it was.
     */
    private void applyThemeColor(int defaultColor)
    {
        if (defaultColor == -1) {
            int themeResId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeResId));
                tintColor = defaultColor;
            }
        }
        else {
            tintColor = defaultColor;
        }

        // Without a toolbar theme, both tints stay equal.
        secondaryTintColor = tintColor;
        int themeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId), tintColor);
        }

        ImageView imageView = (ImageView)
                findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)
                findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)
                findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)
                findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView)
                findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)
                findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the secondary tint here. updateShuffleIndicator and
        // updateRepeatIndicator apply the primary tint for active modes.
        imageView = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)
                findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Acts only when the time view has been looked up. The view is made visible afterwards so a
     * stop never leaves it hidden mid-blink.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the manager for the saved json list, accepting it only if it is no older than
     * maxAgeMillis. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.SylaTia.Audio589549.PlaylistManager.action.LOAD",
                null,
                this,
                Audio589549_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio589549_playlist.json");
        // One day is 24 × 60 × 60 × 1000 = 86400000 ms, the value onCreate and onRestart pass.
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Managed dialogs are created once per id. onPrepareDialog fills them each time they are
     * shown, which is where the info fetch starts.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress;
        switch (id) {
            case DIALOG_TRACK_INFO : {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        // OK and cancel both clear the flag, so a closed dialog is
                                        // not saved as still showing.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO : {
                progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface)
                            {
                                // Cancelling the progress dialog cancels the fetch. removeDialog
                                // makes the next request build a new dialog instead of reusing
                                // this one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                        );
                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Null never counts as changed. Otherwise it compares with the last fetched uri. Example: last
     * "a", asked "a", gives false and no new fetch.
     */
    private boolean isHtmlChanged(String html)
    {
        boolean modified = false;
        if (html != null) {
            modified = !html.equals(lastFetchedHtml);
        }
        return modified;
    }

    /**
     * The request code and index are stored before asking, because the answer arrives later in
     * onRequestPermissionsResult or in a dialog callback. With storage already granted, it sets
     * the sound at once and clears them.
     */
    private void checkStoragePermissionAndSet(
            int permissionRequestCode,
            int index)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = index;
        int permissionCheck =
                ContextCompat
                        .checkSelfPermission(Audio589549.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            Audio589549.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android suggests an explanation, the request is made only after the user
            // confirms the dialog. Declining or cancelling clears the stored request.
            if (needRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button pressed
                                        ActivityCompat.requestPermissions(
                                                Audio589549.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio589549.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button pressed
                                        Audio589549.this
                                                .permissionRequestCode
                                                = -1;
                                        Audio589549.this.permissionTrackIndex
                                                = -1;
                                        break;

                                    default:
                                        Audio589549.this.permissionRequestCode
                                                = -1;
                                        Audio589549.this.permissionTrackIndex
                                                = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio589549.this.permissionRequestCode = -1;
                                Audio589549.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio589549.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
            return;
        }

        // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other code
        // does nothing.
        switch (permissionRequestCode) {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The same listener gets both buttons and tells them apart by its which argument. Back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called from a task callback off the main thread. It clears the fetch state and takes
     * the tags at once, then posts the dialog work to the main thread.
     */
    private void showTrackInfoAsync(
            final AudioItem item,
            final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            String lineSeparator =
                                    System.getProperty("line.separator");
                            String title;
                            String shoutcastInfo;
                            // DownloadResult.empty() is compared by reference and, like null,
                            // means no stream data. The dialog then shows only the track's own
                            // title and no stream section.
                            if (result != null && result != DownloadResult.empty()) {
                                String currentSong = item.title;
                                // A stream's current song is placed under the track title after a
                                // blank line. Example: "Station" and "Song" give "Station", an
                                // empty line, then "Song".
                                if (result.getSongTitle().length() > 0) {
                                    title = currentSong +
                                            lineSeparator +
                                            lineSeparator +
                                            result.getSongTitle();
                                }
                                else {
                                    title = item.title;
                                }

                                // Status 0 reads as offline and any other value as online.
                                // Listener counts, peak, maximum and bitrate follow, one per line.
                                shoutcastInfo =
                                        getString(result.status == 0 ?
                                                        R.string.metadata_status_offline :
                                                        R.string.metadata_status_online) +
                                                lineSeparator +
                                                getString(R.string.metadata_current_listeners,
                                                        result.currentListeners,
                                                        result.uniqueListeners) +
                                                lineSeparator +
                                                getString(R.string.metadata_peak_listeners,
                                                        result.peakListeners) +
                                                lineSeparator +
                                                getString(R.string.metadata_max_listeners,
                                                        result.maxListeners) +
                                                lineSeparator +
                                                getString(R.string.metadata_bitrate,
                                                        result.bitrate);
                            }
                            else {
                                title = item.title;
                                shoutcastInfo = "";
                            }

                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcastInfo;
                            // Artist, album and year come from the file's tags, if any; blank
                            // ones hide those sections in the dialog.
                            trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                            trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                            trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isHtmlChanged(item.uri);
                        }
                    }
            );
        }
    }
    /**
     * Ids of the two managed dialogs, the progress dialog and the info dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The progress dialog starts the fetch for pendingTrackInfoItem. The info dialog copies the
     * stored fields into its views, hiding each empty section with its heading and line.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        String toolbarTitle;
        View scrollView;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is fetched with MetadataTask only when its uri differs from
                    // the last fetched one. A repeat request shows the dialog at once without
                    // stream data.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.Listener listener =
                                    new StreamInfoTask.Listener()
                                    {
                                        @Override
                                        public void onStreamInfo(
                                                StreamInfoTask task, AudioItem tags,
                                                DownloadResult result)
                                        {
                                            // This callback, like the file callback below,
                                            // records the item's uri.
                                            lastFetchedHtml =
                                                    item.uri;
                                            showTrackInfoAsync(
                                                    item,
                                                    result);
                                        }
                                    };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            showTrackInfoAsync(
                                    item,
                                    DownloadResult.empty());
                        }
                    }
                    else {
                        // Files use a task that reads their tags. Assets are opened through an
                        // AssetFileDescriptor, and everything else is read by uri.
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener listener =
                                new StreamInfoTask.Listener()
                                {
                                    @Override
                                    public void onStreamInfo(
                                            StreamInfoTask task, AudioItem tags,
                                            DownloadResult result)
                                    {
                                        lastFetchedHtml = item.uri;
                                        trackInfoTags = tags;
                                        showTrackInfoAsync(
                                                item,
                                                result);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String partialFileName = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                String fileName = partialFileName;
                                // An asset path is the playlist folder plus the uri. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder opens the uri alone.
                                if ((audioFolder != null) &&
                                        !"".equals(audioFolder)) {
                                    fileName = audioFolder +
                                            "/" +
                                            partialFileName;
                                }
                                AssetFileDescriptor assetInfo =
                                        getAssets().openFd(fileName);
                                assetTask.execute(assetInfo);
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the info dialog still appears,
                                // showing the title and description without tag or stream data.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                public void run()
                                                {
                                                    showTrackInfoAsync(
                                                            item,
                                                            null);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // dismissed on the next loop turn.
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // pendingTrackInfoItem is already null
                                    }
                                }
                        );
                    }
                }
                break;

            case (DIALOG_TRACK_INFO):
                // Shows nothing when the flag is off or the view was not inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // set title
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the no-title string.
                        if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
                            toolbarTitle = trackInfoTitle;
                        }
                        else {
                            toolbarTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(toolbarTitle);
                    }

                    // set artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting, because
                            // scrollTo before layout has no content height to scroll within.
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 =
                                        (ScrollView) scrollView;
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView2.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default :
                break;
        }
    }

    /**
     * Checks the radio entry that matches the mode. SEQUENTIAL checks off, and every other mode
     * checks on.
     */
    private void setupShuffleMenuItem(MenuItem shuffleItem,
                                      Playlist.ShuffleMode shuffleMode)
    {
        SubMenu subMenu = shuffleItem.getSubMenu();
        if (subMenu != null) {
            int itemId;
            switch (shuffleMode) {
                case SEQUENTIAL :
                    itemId = R.id.shuffle_mode_off;
                    break;

                default :
                    itemId = R.id.shuffle_mode_on;
                    break;
            }
            MenuItem menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }

    /**
     * Checks the repeat entry for the mode. Unknown modes check off.
     */
    private void setupRepeatMenuItem(MenuItem repeatItem,
                                     Playlist.RepeatMode repeatMode)
    {
        SubMenu subMenu = repeatItem.getSubMenu();
        if (subMenu != null) {
            int itemId;
            switch (repeatMode) {
                case OFF :
                    itemId = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS :
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK :
                    itemId = R.id.repeat_mode_single;
                    break;

                default :
                    itemId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition =
                    prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Coming back to an expandable list refreshes ads and follows the manager's last status.
     * EXPANDED expands again, SAVED reloads with the one-day limit, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio589549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // one day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ones passed by checkStoragePermissionAndSet. An empty
     * result array, as on cancellation, counts as denied. The stored request is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, RingtoneManager
                            .TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents, previous and next go to the service or move the selection locally, and the
     * indicators cycle the modes.
     */
    @Override
    public void onClick(View view)
    {
        int viewId;
        if (view != null) {
            viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's list to the service and plays its current index, or
                // index 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    int trackIndex = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                            trackIndex);
                    startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays another list, previous only moves this list's selection
                // and redraws. Nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleModeOrDefault();
                // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));

                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getRepeatModeOrDefault();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF :
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    /**
     * Here is the menu handling code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem)
    {
        boolean processed = true;
        int index = contextItem.getItemId();
        if (index == -1) {
            processed = super.onContextItemSelected(contextItem);
            return processed;
        }

        int groupId = contextItem.getGroupId();
        switch (groupId) {
            case 1: {
                // Sound entries first need permission to write settings. That flow continues
                // through onActivityResult to the storage check.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                1,
                                index);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                2,
                                index);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                3,
                                index);
                    }
                }
                break;
            }

            // Download-and-play builds a PendingIntent that starts AudioService on this track and
            // playlist, with a nested PendingIntent that reloads the playlist through the manager.
            // The cache service receives it as the autoplay intent for the download.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                int auto = IdGenerator.next();
                                Playlist thisPlaylist = this.playlist;
                                String title = item.title;
                                Intent startIntent = new Intent(
                                        "com.SylaTia.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                                startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                                        0);
                                if (thisPlaylist != null) {
                                    startIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                startIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio589549_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.SylaTia.extra.TITLE", title);
                                }
                                Intent intent = Audio589549_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio589549_playlist.json");
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so Android does not reuse an earlier PendingIntent that matches
                                // it.
                                int id = IdGenerator.next();

                                PendingIntent restore = PendingIntent.getService(
                                        this,
                                        id,
                                        intent,
                                        0);
                                startIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", restore);
                                PendingIntent playIntent = PendingIntent.getService(
                                        this,
                                        auto,
                                        startIntent,
                                        0);
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri,
                                                false,
                                                true,
                                                playIntent);
                                    }
                                    else {
                                        // Without a bound cache service, the same request goes as
                                        // a DOWNLOAD intent that starts the service.
                                        Intent cacheIntent = new Intent(
                                                "com.SylaTia.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        String path = item.uri;
                                        cacheIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                                path);
                                        cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(cacheIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(
                                            this,
                                            getString(R.string.error_unable_to_start_audio_service),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                }
                                else {
                                    Intent startIntent = new Intent(
                                            "com.SylaTia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    String path = item.uri;
                                    startIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                            path);
                                    startIntent.putExtra("com.SylaTia.extra.AUTOPLAY",
                                            false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound service. Without one, the entry does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 4: {
                Intent sendIntent = null;
                if (canShare) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            String subjectString = buildNowPlayingText(item);
                            // A share text of length 0 is replaced by the listening-to text with
                            // the app name.
                            if (subjectString.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeId);
                                subjectString = getString(
                                        R.string.listening_to,
                                        appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subjectString);
                        }
                        else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                Audio589549.this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop act only when the chosen track is the current one in the
                // service's list and that list is this screen's.
                if ((audioService != null) && (this.playlist != null)) {
                    boolean matchingPlaylist =
                            this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent startIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (this.playlist != null)) {
                    boolean matchingPlaylist =
                            this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent startIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            // Restart-from-beginning seeks to 0 when the track is current, and resets its stored
            // cache position either way. The list is redrawn only when something changed.
            case 18: {
                if ((audioService != null) && (this.playlist != null)) {
                    boolean matchingPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                    boolean playlistChanged = false;
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }

                        playlistChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.SylaTia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            String path = item.uri;
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                    path);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 6: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for this item.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            default: {
                processed = super.onContextItemSelected(contextItem);
                break;
            }

        }

        return processed;
    }

    /**
     * Stores the pending request, then asks the user to allow writing settings. The system screen
     * returns with request code 50 to onActivityResult.
     */
    private void requestWriteSettingsPermission(int selectionType, int index)
    {
        permissionRequestCode = selectionType;
        permissionTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.SylaTia"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button pressed
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and a request
     * is still pending, the storage permission step follows. Otherwise the pending request is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent
            resultIntent)
    {
        switch (requestCode) {
            case 50: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (permissionRequestCode != -1) {
                        if (permissionTrackIndex != -1) {
                            checkStoragePermissionAndSet(
                                    permissionRequestCode,
                                    permissionTrackIndex);
                        }
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
            default : {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Builds the row's context menu with the action as group id and the track index as item id,
     * matching onContextItemSelected. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden on devices without telephony, since setItemAsSound
                // would refuse it.
                if (canSetRingtone) {
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string
                                .audio_context_menu_ringtone);
                    }
                }

                if (canSetNotificationSound) {
                    menu.add(2, index, 0, R.string
                            .audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, index, 0, R.string
                            .audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // A remote file can be downloaded (and played), its running download cancelled,
                // and the downloaded copy deleted.
                if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                    // Without a cache service, the state counts as NONE, so the download entries
                    // are offered and are then sent as intents.
                    CacheItem.CacheState cacheState = (audioCacheService != null)
                            ? audioCacheService.getItem(item.uri).state
                            : CacheItem.CacheState.NONE;
                    // Queued or downloading tracks offer cancel, downloaded ones offer delete, and
                    // the rest offer download and download-and-play.
                    if ((cacheState == CacheItem.CacheState.QUEUED) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                    else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(
            int index)
    {
        // Negative indexes are ignored, so only real rows start playback.
        if (index >= 0) {
            playTrack(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
     * tracks, and wraps the result in the listening-to string. Example: title "Song", artist "A",
     * year "1999", no album, remote uri "u" gives "Song (A, 1999) u". A track without a title uses
     * its uri, or "" when that is null or empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)	{
                    nowPlayingText += " (";
                    if (hasArtist)	{
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear)
                                nowPlayingText += ", " + year;
                        }
                        else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                boolean streaming = item.isRemote();
                if (streaming) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += ' ';
                    }

                    String url = item.uri;
                    nowPlayingText += url;
                }
            }
            else {
                nowPlayingText = item.uri;
                if ((nowPlayingText == null) || (nowPlayingText.length() <= 0)) {
                    nowPlayingText = "";
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    //
    //---------------------------------------------------------
    // onResume - activity is resumed.
    //---------------------------------------------------------
    //
    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Keeps the share item as an always-shown action, or removes it. The refresh item stays only
     * for expandable lists, and any progress requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        MenuItem menuItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        //
        // share stuff
        //
        if (canShareInMenu) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the entries for the current shuffle and repeat modes each time the menu opens, so
     * they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            setupShuffleMenuItem(menuItem, getShuffleModeOrDefault());
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            setupRepeatMenuItem(menuItem, getRepeatModeOrDefault());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Items not marked processed here go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = null;
        String successToast = null;
        Playlist.RepeatMode repeatMode = null;
        switch (itemId) {
            case R.id.goto_current_track :
                processed = true;
                Toast.makeText(this, getString(
                        R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh : {
                // The scroll row is saved first so the rebuilt list can return to it.
                saveScrollPosition();
                expandPlaylist();
                processed = true;

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share : {
                String nowPlayingText = "";
                // A prepared service supplies the share text, with the uri added for a remote
                // track, even when it plays another screen's list. Otherwise this list's current
                // track is used. The app-name text is the last fallback.
                if (audioService != null) {
                    if (audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) &&
                                !title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(
                                            R.string.listening_to,
                                            title);
                        }

                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if ((nowPlayingItem != null) &&
                                nowPlayingItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += ' ';
                            }

                            String url = nowPlayingItem.uri;
                            nowPlayingText += url;
                        }
                    }
                    else if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(currentItem);
                        }

                    }
                }
                else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {

                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    nowPlayingText =
                            getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            // successToast is null, so mode changes from the menu are silent. processed stays
            // false and the item is also passed to the base class.
            case R.id.shuffle_mode_off : {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, successToast);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on : {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, successToast);
                processed = false;
                break;
            }

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, successToast);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, successToast);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, successToast);
                    processed = true;
                }
                break;
            }

            case R.id.stop : {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                processed = true;
                break;
            }

            default : {
                break;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    //
    //---------------------------------------------------------
    // onStart - bind the audio service and register receivers.
    //---------------------------------------------------------
    //
    @Override
    public void onStart()
    {
        // Binds both services once per start and registers the four receivers. Each step is
        // guarded so a repeated onStart neither binds nor registers twice. The final refresh shows
        // the idle state until the audio connection arrives.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.SylaTia.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                    0);

            bindService(
                    startIntent,
                    serviceConnection,
                    BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(
                    new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(INTENT_URI);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(INTENT_URI);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio589549.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(INTENT_URI);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(INTENT_URI);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(
                    cacheReceiver,
                    intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * A swatch of -1 means none, so the controls keep their background. The body-text colour
     * becomes the tint, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextSwatchColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextSwatchColor);
    }

    /**
     * Saves an expandable list unless the manager is busy with it, cancels the cache pass, unbinds
     * both services even if a connection is still pending, and unregisters every receiver. The
     * cached views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio589549_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    //
    //---------------------------------------------------------
    // onDestroy - destroy this activity.
    //---------------------------------------------------------
    //
    @Override
    public void onDestroy()
    {

        // The info fetch is cancelled so its callback does not post to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        titleBlinker.stop();

        // Always call the superclass
        super.onDestroy();
    }

    //
    //---------------------------------------------------------
    // setContentView - set the layout.
    //---------------------------------------------------------
    //
    @Override
    protected void setContentView()
    {
        // Supplies the layout that contains the stub, list and ad views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //
    //---------------------------------------------------------
    // onSaveInstanceState - for layout changes/app shutdowns
    //---------------------------------------------------------
    //
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog, title, refresh and permission state under the Bundle keys. The info
        // dialog's scroll offset is read from its live scroll view only while it is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                            GETTING_TRACK_INFO,
                            pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_HTML, lastFetchedHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                        TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        savedInstanceState.putBoolean(
                START_PROGRESS_WHEN_READY,
                startProgressWhenReady
        );

        savedInstanceState.putBoolean(
                NEED_REFRESH_ACTION,
                needRefreshAction
        );

        savedInstanceState.putBoolean(
                PLAYLIST_IS_EXPANDABLE,
                playlistExpandable
        );
        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt(PENDING_REQUEST_CODE, permissionRequestCode);
        savedInstanceState.putInt(PENDING_RINGTONE_TYPE, permissionTrackIndex);
    }

    //
    //---------------------------------------------------------
    // onRestoreInstanceState - for layout changes/app
    // restarts.
    //---------------------------------------------------------
    //
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    //---------------------------------------------------------
    // onDelayedAdLoad
    //---------------------------------------------------------
    //
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Moves the seek bar and elapsed time forward, and posts itself again after 1000 ms for as
     * long as the service reports playing. A pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    String elapsedString;
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        elapsedString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        elapsedString = "0:00";
                    }
                    setCurrentTimeText(elapsedString);

                    // keep updating while playing
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                }
            }
        }
    };
}
