/*
 * Runs an audio player screen: a list of tracks, a player bar driven by a bound AudioService, and
 * a bound AudioCacheService that tracks downloaded copies. onCreate either builds a fixed playlist
 * from resource arrays or asks the playlist manager service to load a saved JSON file. The
 * manager's broadcasts (loaded, not loaded, expanded) then install the result, sync it with the
 * service's playlist and redraw the list. Both services are bound in onStart and unbound in
 * onStop, together with four local broadcast receivers. Menu choices become service intents,
 * permission-gated ringtone requests, share intents and track-info lookups shown through managed
 * dialogs 2 and 3, while shuffle and repeat modes are saved in shared preferences.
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
 * Three callbacks are implemented. View.OnClickListener routes the player bar buttons to onClick,
 * ItemClickListener turns a row tap into playTrack through onItemClick, and
 * PlaylistAdapter.ContextMenuListener supplies per-row entries through onCreateItemContextMenu,
 * whose group ids onContextItemSelected later dispatches.
 */
public class Audio589145 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean statusBarColoring = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a real color (not -1), and then
     * painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to replace or blank the title. It is
     * saved as "StatusText" so a recreated activity shows the same line.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set and
     * only clears serviceBound. Broadcasts and clicks can arrive before the binding completes, so
     * it may still be null when they run.
     */
    private AudioService audioService;
    /**
     * cacheBound and cacheBindRequested mirror serviceBound and bindRequested for the cache
     * service. The request flag is set before bindService so onStart does not bind twice while the
     * connection is pending, and onStop unbinds if either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until cacheConnection connects and again after it disconnects. The download and delete
     * handlers fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate. onStart and onStop register and unregister the four receivers through
     * it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when it is null, and onStop unregisters and nulls it, so repeated start
     * and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync runs. startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's per-uri records with the files on storage and with what the
     * audio service is playing, off the main thread. doInBackground returns a Boolean telling
     * onPostExecute whether any row changed. The activity field must be set before execute because
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589145 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so a playlist replaced by a broadcast during the run does
            // not change what this pass walks.
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage state is read once per pass. Unreadable storage makes every downloaded
                // file count as missing below.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                // With a bound audio service the loop also corrects PLAYING, STREAMING and PAUSED
                // marks; the else branch only checks downloaded files.
                if (activity.audioService != null) {
                    // True when the service holds this same playlist; only then can a row be the
                    // one the service is actually playing.
                    boolean matching = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // if it's the service's playlist, compare against the item being played
                    AudioItem currentItem = matching ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // Checking isCancelled on each step lets startCacheSync or onStop cut a long
                    // pass short; onPostExecute then ignores the result.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchedCurrent = item.isSameAs(currentItem);
                            // Only uris the cache already knows get their download record checked;
                            // the others go straight to the playing-state step below.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The cache keeps two records that can drift apart: a downloaded
                                // flag and a DOWNLOADED state. A set flag with no file on readable
                                // storage is cleared. A DOWNLOADED state without the flag either
                                // gains the flag when the file exists or falls back to NONE. Both
                                // corrections mark the list for a redraw.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // the cached file is gone; clear the flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // when the file doesn't exist, remove the downloaded state
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                // The state is read from the CacheItem fetched before the
                                // corrections above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading here once storage is writable,
                                // but only if it is cacheable and not a live stream. Starting the
                                // download does not by itself redraw the list.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matching || !matchedCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The service's current row takes its state from the service. Playing
                            // gives STREAMING or PLAYING depending on isStreaming, paused gives
                            // PAUSED, and any other state leaves the row untouched through
                            // continue. This step runs whether or not the cache already held the
                            // uri.
                            if (matching && matchedCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks apply. The continue statements skip
                    // the redraw flag when a record already agrees with storage.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same rules as the branch above. A set flag is kept only if its
                                // file exists on readable storage, and a DOWNLOADED state without
                                // the flag is either confirmed or reset to NONE.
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
                                updateList = true;
                            }
                        }
                    }
                }
            }

            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only for a finished pass that changed something, and only while
            // the activity still has its list.
            Boolean updateList = (Boolean) o;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // views
    private View trackInfoView;

    // state
    int trackInfoScrollY;
    /**
     * The track info dialog (id 2) shows these strings. showTrackInfo fills them and
     * onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across recreation,
     * so an open dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is in progress. The track info menu entry sets it before showing
     * dialog 3, onPrepareDialog starts the lookup from it, and showTrackInfo or a cancel clears
     * it. It is saved as "GettingTrackInfo" so a recreated activity knows a lookup was running.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel and onDestroy cancel it through this
     * reference.
     */
    TrackInfoTask infoTask;
    /**
     * Tags delivered by a file or asset lookup, held until showTrackInfo takes and clears them.
     */
    private AudioItem infoTags;

    /**
     * Uri of the last live stream whose metadata lookup came back empty. isNewHtml compares
     * against it so the same stream is not looked up again, and it is saved with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the playlist manager to expand them. Such playlists
     * are loaded from and saved to the JSON file, and onRestart and onStop act on the playlist
     * only when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and the service are both available; refreshList
     * and onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    // recycler view
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll position in the
     * activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    // refresh icon and animation
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh started before the refresh menu item existed; onCreateOptionsMenu starts
     * the animation once the item appears. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists, whose
     * tracks can be expanded again on demand.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open, and cleared by its buttons. onCreate uses the saved value to
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist shown in the list. Manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when both are the same playlist, so later changes are
     * shared.
     */
    private Playlist playlist;
    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * request is for, since the permission callbacks only carry a request code. -1 means nothing
     * is pending; both values are saved with the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AdController cacheListener;

    private PlayerType playerType = PlayerType.STREAM;

    // toast for instant feedback
    private Toast toast = null;

    // colors
    private int accentColor = -536870913;
    /**
     * Both colors start from the same fixed value and are replaced by applyTheme. accentColor
     * tints the transport buttons, the times, the title and an active shuffle or repeat indicator;
     * iconColor tints those indicators when they are off.
     */
    private int iconColor = -536870913;

    // audio service
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack do not bind again while the connection is
     * pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * The four flags gate both the context menu entries and their handlers, so an entry that is
     * switched off cannot be acted on either.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    // view items
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink. It starts when playback pauses; resetBlinker stops it and leaves the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs can be changed.
     */
    private final Handler mainHandler = new Handler();

    // orientation / screen
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by whichever of refreshList and onServiceConnected first has both the playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses,
     * then the uri for remote items. For title "Rain", album "Nature", no artist and year "2001"
     * the label is "Rain (Nature, 2001)". An item without a title falls back to its uri alone.
     */
    private String formatTrackLabel(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of the three parts exists, and
                // commas go only between the parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items also carry their uri, after a space when a title is already there.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                title = "";
                boolean hasUri = item.uri != null && item.uri.length() > 0;
                if (hasUri) {
                    title = item.uri;
                }
            }
        }

        // The label always goes through the listening_to format, even when the title part is
        // empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a sound only once writing to external storage is allowed. Without that permission it
     * either explains first through a retry dialog or asks at once. The answer comes back in
     * onRequestPermissionsResult, which reads the pending fields stored here. If the permission is
     * already granted, setAsSound runs immediately.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored first because the dialog listener and the permission result run later and only
        // have these fields to go on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's OK button uses the stored code, which at this point
                                // equals requestCode.
                                ActivityCompat.requestPermissions(Audio589145.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so neither callback acts
                                // on it later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showRetryDialog(msg, listener, cancelListener);
            } else {
                // no explanation needed, request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has already been granted. carry on...

            switch (requestCode) {
                // Request codes map to the three RingtoneManager types; any other code sets
                // nothing.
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

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMillis
     * along. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.SylaTia.Audio589145.PlaylistManager.action.LOAD", null,
                this, Audio589145_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589145_playlist.json");
        loadPlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The view is looked up lazily and cached, so the setter works both before and after onStop
     * clears cached views. A missing view is skipped without error.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so the text survives even when the view
        // is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The index is set on the local playlist before the service gets it. retryCount 0 and
     * setAutoResume(false) give the track a fresh start. Nothing is started while the
     * service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist, so a tap before the adapter
        // exists plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent, so the TRACK_INDEX extra
            // refers to these items.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The action and class come from the bound service object, so the intent reaches that
            // same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // this will be used to update the client and determine the "current" item
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);

            // Starting the service, not only binding to it, keeps playback going after onStop
            // unbinds.
            startService(intent);

            // Clearing the cached view makes updatePlayerView take the title from the service
            // again, since its check sees a null view.
            trackTitleView = null;

            // Before the first connection the play intent doubles as the bind intent; once bound,
            // the player views refresh right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped. False when there is no service or no local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playback runs on this playlist. A service playing
        // another playlist, for example, leaves the play button visible here.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * a service on another playlist, everything resets to a stopped look and the rows redraw.
     * Otherwise the bar is enabled and, once the player is prepared, sized to the duration and
     * moved to the current position. A seek listener is installed on each call.
     */
    private void updatePlayerView() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // the player is stopped; reset everything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when nothing real is shown yet, so text set by a
                    // NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                    // A value of -1 from the service means the position is unknown.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        // unknown
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressRunnable takes over the per-second updates and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        int progress = 1000; // 1 second
                        seekBar.postDelayed(progressRunnable, progress);
                    }
                } else {
                    // player is not ready
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Only the three types used
     * by the context menu are valid, and any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeLabelRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabelRes);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable for saving a tone.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: storage mounted, a
     * playlist, a valid index, not a live stream, and, for the ringtone type only, a phone radio.
     * Each failed check shows a long toast naming the problem, and nothing is started.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // start the local service to save and set the tone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's folder and the ringtone type travel as extras;
                        // the service does the saving and setting.
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back press
     * or an outside tap goes to the cancel listener instead.
     */
    private void showRetryDialog(String msg,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Computes the accent and icon colors and tints the player controls. A listBackgroundColor of
     * -1 means the accent comes from the toolbar theme's primary color; any other value is used as
     * the accent directly. iconColor is the theme's secondary color, with accentColor passed as
     * its second argument, and stays equal to the accent when no toolbar theme resolves.
     */
    private void applyTheme(int listBackgroundColor) {
        if (listBackgroundColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, accentColor keeps its previous value.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = listBackgroundColor;
        }
        iconColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // note the iconColor here instead of the accentColor
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // note iconColor here instead of accentColor
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty
     * text, and afterwards only its text is replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Per-second tick for the seek bar and the current time while playing. It reschedules itself
     * only while the service reports playing, so a pause or stop ends the chain; onStop clears
     * seekBar, which also ends it at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    // unknown
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. It returns
     * null only when no preferences object is returned, and valueOf throws for a stored name that
     * is not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Same order as getShuffleMode: the saved preference, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Stopping alone could leave the time hidden in mid-blink, so the view is made visible again.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone radio, so the ringtone option is refused
     * there. A missing TelephonyManager is counted as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so writing is
     * assumed to be allowed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    // checks whether a cached file is present in the audio cache
    private boolean cachedFileExists(String fileName) {
        // The name is resolved inside the cache service's directory. A null or empty name, or no
        // bound cache service, counts as a missing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    //region Progress Bar

    private void startRefresh() {
        // The refresh item's action view serves as the progress indicator. Before the options menu
        // exists, refreshAnimating remembers the request so onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefresh() {
        // refreshAnimating is cleared even without a menu item, so a later menu creation does not
        // restart the indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    //endregion


    //region Playlist Expanding / Loading

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the playlist manager. A named,
        // empty playlist carrying the current modes and the owner class is built here. The manager
        // receives the array resource ids and the JSON file name and is asked to save after
        // expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
        // indicator runs until then.
        Intent playlistIntent = new Intent("com.SylaTia.Audio589145.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589145_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio589145/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The built playlist is placed in the manager's static slot before the intent is sent, so
        // it is already there when the manager handles EXPAND.
        Audio589145_PlaylistManager.setCurrentPlaylist(expander.build());

        // playlist items
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589145_track_files);
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589145_track_titles);
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589145_track_descriptions);
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589145_track_types);

        // finally, the filename to save / load
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589145_playlist.json");

        // automatically save after expanding
        playlistIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefresh();
    }

    /**
     * Puts the current playlist into the list and handles a pending auto-play. The adapter is
     * created once with the cache service and afterwards only receives the new playlist. Auto-play
     * needs the service to be connected, and it plays only when the service is stopped, or paused
     * on another playlist, so it never interrupts this playlist's playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589145));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll index is applied after the adapter has its items.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A service paused on this same playlist, for example, keeps its track; the
                // request is still used up, so it is not tried again later.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses the activity's own preferences, separate from getPrefs, and scrolls to the saved
     * "listIndex", or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index. When
     * no row is fully visible the index is -1, and 0 is saved instead. commit writes
     * synchronously, so the values are stored when the method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // current playlist state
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
     * Places the current playlist in the manager's static slot and asks the manager to write the
     * JSON file.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.SylaTia.Audio589145.PlaylistManager.action.SAVE", null,
                this, Audio589145_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589145_playlist.json");

        Audio589145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // brings the service's playlist in line with a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Points the service at a freshly loaded playlist while keeping its place. Both callers
        // have already set the playlist field to newPlaylist. If the service's playlist does not
        // match it and is a different playlist, the method returns and the service keeps its own.
        // If it is the same playlist, the current item is found in the new copy and becomes its
        // current index. The lookup uses the service's index if that still holds the current item,
        // then the item itself, then its uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index 3 no longer holds its current item and the new copy
                    // has that uri at 5, for example, the new playlist's current index becomes 5.
                    // isValidIndex guards the final assignment.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    //endregion

    // dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // lookup. Each is created once and reused until removeDialog, and onPrepareDialog fills it
        // or acts on it every time it is shown.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog either way clears the flag, so a later
                                // recreation does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // progress dialog while getting the track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item; the dialog is
                        // discarded, so a later lookup gets a new one.
                        if (infoTask != null) {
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
     * Final step of every info lookup. It clears the task state and takes the stashed tags once.
     * It is reached from lookup callbacks as well as from the UI thread, so the dialog work is
     * posted to the main thread. That work removes the progress dialog, fills the dialog fields
     * and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        infoTask = null;
        pendingInfoItem = null;
        final AudioItem tags = infoTags;
        infoTags = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String streamInfo;

                    // For live stream metadata, the song title goes under the track title after a
                    // blank line, and the stream section lists status, listeners, peak, maximum
                    // and bitrate, one per line. Null or empty metadata gives the plain title and
                    // an empty section, which onPrepareDialog hides.
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        final String linefeed = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + linefeed + linefeed + metadata.getSongTitle() : item.title;

                        streamInfo = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + linefeed + getString(
                                R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + linefeed + getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners)
                                + linefeed + getString(
                                R.string.metadata_max_listeners, metadata.maxListeners)
                                + linefeed + getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    }

                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year come from the file's tags, if any; empty ones keep
                    // those rows hidden.
                    trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                    trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                    trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a position saved during recreation
                    // scrolls it.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them
                    // while the dialog is being shown.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for the stream that has already failed a lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // inner classes

    /**
     * Rows show their download state, so the list is redrawn on every cache broadcast. A loaded
     * cache is checked against the files on storage. An error shows its message, which comes in
     * ERROR_MESSAGE or, for a download, in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            // STATUS_CHANGE has no branch of its own and only triggers this redraw.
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
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads everything through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Keeps the player bar and the rows in step with broadcasts from the audio service. Broadcasts
     * are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null service also ends up here, since isCurrentPlaylistPlaying is then false.
            boolean otherPlaylist = !isCurrentPlaylistPlaying();
            if (otherPlaylist) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(audioState);
                switch (newState) {
                    // While the player is preparing, the pause button is already shown, the title
                    // comes from the service and the position starts at 0.
                    case Preparing: {
                        if (audioService != null) {
                            String currentTitle = audioService.getNowPlayingText();
                            setTrackTitle(currentTitle);
                        }

                        updatePlayButtons(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlinker();

                        // A real title is blanked on stop, while the no_track text is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                        // A pause shows the play button and makes the time blink.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updatePlayerView refreshes the times and, while the service reports
                        // playing, schedules the per-second progress updates again.
                        updatePlayerView();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    default:
                        break;
                }

                // The row indicators depend on the playback state, so the list redraws after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. With the service stopped and a real title on screen,
                // the text is blanked instead, matching the Stopped case above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }

                setTrackTitle(newText);
                return;
            }

            if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // An error message replaces the title line; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Registered for the set-ringtone service's RINGTONE_SET and ERROR broadcasts; both are
     * accepted and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Installs the playlists that the playlist manager loads or expands, and reacts to its
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. A service without a playlist counts as a match.
                boolean matchesCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio589145_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first gives the new playlist the service's current index before the
                    // rows are drawn and before any auto-play runs.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylistFile();

                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refresh UI elements
                    updatePlayerView();

                    // A service paused on this playlist makes the time blink again after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                return;
            }

            if ("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // Same install steps as PLAYLIST_LOADED, but without saving here, because the expand
            // request already asked the manager to save. The refresh indicator stops even when no
            // playlist came back.
            if ("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio589145_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefresh();
                return;
            }

            if ("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.SylaTia.Audio589145.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expand failure stops the refresh indicator; other statuses are
                    // ignored. valueOf throws for a status name that PlaylistStatus does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    // service connections

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance. The UI is refreshed at once,
            // and a service paused on this playlist makes the time blink.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerView();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // sync current playlist positions with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as none, and the local playlist is sent
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean matches = playlist.isSamePlaylist(servicePlaylist);
                    if (matches) {
                        // Adopting the service's own object means later index and order changes
                        // are seen by both sides without copying.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // there is no current playlist; send one now
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // check for auto-play track index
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // loadCache runs before openCache, each with its own file name. The adapter then
            // receives the service so rows can show download states, and a sync pass checks those
            // states against storage.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589145_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the menu handlers fall back to intents.
            cacheBound = false;
            audioCacheService = null;
            cacheListener = null;
        }
    };

    // event handlers

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the track position and the group id picks the action. Groups 1–4, 6,
     * 11–13 and 19 come from onCreateItemContextMenu. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                // Dialog 3 is shown first; its onPrepareDialog starts the lookup for
                // pendingInfoItem.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);
                        if (info != null) {
                            pendingInfoItem = info;
                            showDialog(3);
                        }
                    }

                    break;
                // Setting a sound may need two grants. Without WRITE_SETTINGS the system settings
                // screen is opened first, and onActivityResult continues from there. Then the
                // storage permission is checked before setAsSound runs. Notification (2) and alarm
                // (3) follow the same path.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                // The share text is the row's formatted label, with the app name
                                // as a fallback.
                                String tag = formatTrackLabel(shareItem);
                                if (tag.length() == 0) {
                                    tag = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, tag);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the row.
                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // The download starts directly when the cache service is bound; otherwise an
                // intent with AUTOPLAY false starts the service with the request.
                case 12: {
                    // download to phone
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SylaTia.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(cacheItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads the file, then plays it. A PLAY intent is built carrying the track
                // index, the playlist id, the manager prefix, the title and a PendingIntent that
                // reloads the playlist file. That intent is wrapped in a PendingIntent and handed
                // to the cache service with the download request, either directly or through the
                // AUTOPLAY_INTENT extra.
                case 11: {
                    // download and play from phone
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                // Two separate IdGenerator.next() values keep the play and
                                // playlist-load PendingIntents from matching each other or earlier
                                // ones. Equal request codes with equal intents would be reused.
                                int autoplayRequestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = cacheItem.title;
                                Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this,
                                        AudioService.class);

                                playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio589145_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio589145_PlaylistManager.createLoadIntent(this,
                                        "Audio589145_playlist.json");
                                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode,
                                        playIntent, 0);
                                // A null PendingIntent leaves nothing to hand over, so the user
                                // gets an error toast instead.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SylaTia.extra.FROM_URI", cacheItem.uri);
                                        intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                        intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }

                    break;
                }

                case 19: {
                    // delete the downloaded file
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            // As with downloading, deletion goes through an intent when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 16:
                    // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        // On the current row the player seeks to 0 and the stored cache position
                        // is reset. On any other row only the stored position is reset, which
                        // needs the cache service. The list redraws when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(id), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                default:
                    // Unknown groups, and items with id -1 below, go to the base class.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. A refresh requested earlier
        // starts its indicator now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; when there is none they stay unhandled and
                // go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share: {
                String msg = "";
                // With a prepared service, the text names what it is playing, plus the uri of a
                // remote item. Otherwise it uses the local current item's label, and failing that
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatTrackLabel(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries are applied but not marked handled, so the base class also
                // sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The shuffle and repeat submenus get the current modes checked each time the menu is
        // prepared, using the same preference-first lookup as the icons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode modeFromService = getShuffleMode();
                int itemId = modeFromService == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode modeFromService = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (modeFromService) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no entries. A null item gets a generic header and no info
        // or cache entries, but still gets the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag; the notification and
            // alarm entries only need their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled, and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE, which offers the
                // download entries. Queued or downloading gives cancel, a downloaded file gives
                // delete, and anything else gives download-and-play plus download.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result carries only the request code, so the row comes from pendingTrackIndex,
        // stored when permission was asked. A denied grant sets nothing, and the pending fields
        // are cleared either way.
        switch (requestCode) {
            case 1:
                // If request is granted, set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is granted, set notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is granted, set alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // save the current playlist state
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to player service and broadcast manager
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The first bind uses the START action with player type 0.
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.SylaTia.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (cacheReceiver == null) {
            // The cache filter includes STATUS_CHANGE, which only redraws the list.
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Until the service connects, this shows the stopped look.
        updatePlayerView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio589145_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync is cancelled before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only the request flag is set also drops a connection that is still
        // pending.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // reset views; they are looked up again when needed
        trackTitleView = null;
        seekBar = null;

        // stopRefresh also clears refreshAnimating.
        stopRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved so onCreate can treat the activity as restoring.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        // The row index is saved under the "PendingRingtoneType" key, which onCreate reads back
        // into pendingTrackIndex.
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an expanded playlist is expanded
        // again, and a saved one is loaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589145_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play pushes the local playlist to the service and plays its current index, or index
            // 0 without a playlist.
            if (id == R.id.play) {
                // play the current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // this will be used to update the client and determine the "current" item
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.SylaTia.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local index moves and the rows redraw, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule for next, with AdvanceReason.MANUAL for the local move.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle modes
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through repeat modes
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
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

    // playlist interfaces

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoString) {
        // Applies the mode to the service, the local playlist and the icon, then saves it under
        // "REPEAT_MODE", where getRepeatMode looks first next time. A null or empty infoString
        // shows no toast, as happens for the options menu entries.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save this mode for next time the app starts
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (infoString != null && infoString.length() > 0) {
            showToast(infoString);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoString) {
        // A switch to SHUFFLE shuffles the local playlist; going back to SEQUENTIAL only changes
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when its order differs from the local one,
                // or when there is no local playlist.
                boolean mustReshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (mustReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save this mode for next time the app starts
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (infoString != null && infoString.length() > 0) {
            showToast(infoString);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            int color;
            // Sequential mode uses the plain shuffle icon in iconColor; shuffle mode keeps the
            // current drawable and takes the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            int color;
            // Off uses the plain repeat icon in iconColor. One-track switches to the repeat-one
            // icon and all-tracks back to the plain one, and both end up in the accent color.
            switch (repeatMode) {
                case OFF:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // utils

    private SharedPreferences getPrefs() {
        // Named preferences holding the shuffle and repeat modes, unlike getPreferences, which
        // holds this activity's list position.
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589145_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch had no background color, which leaves the controls bar as it is.
        // textColor goes to applyTheme, where -1 likewise means the color is taken from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589145_activity_title);

        // The stub is replaced by the music controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with its own layout id, and if inflation returns null the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport and mode buttons all route to onClick.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoring = false;

        // A saved state restores the dialog fields, the title, the refresh flags and any pending
        // permission request. restoring becomes true when the info dialog was open or a lookup was
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoring = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            // check whether the track index is specified, in case of auto-play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is set up now. Fixed arrays build the playlist
        // here and show it, while expandable ones are loaded from the JSON file, with max age 0
        // instead of one day when restoring. When the manager is busy, its broadcast will deliver
        // the playlist, and a running expansion shows the refresh indicator.
        if (!Audio589145_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589145_track_types,
                    R.array.Audio589145_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589145/playlist_5";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio589145_track_files,
                        R.array.Audio589145_track_titles,
                        R.array.Audio589145_track_descriptions,
                        R.array.Audio589145_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();

                refreshList();
            } else {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L);
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start, expandability and the refresh item are worked out here; on a
                // restore they came from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589145_track_types,
                        R.array.Audio589145_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio589145_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The first theming pass uses the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyTheme(-1);
    }

    @Override
    public void onDestroy() {
        // An unfinished lookup is cancelled and forgotten, and the blinker is stopped, before the
        // base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the fields each time it is shown. Each section (artist, album,
        // year, stream info, description) shows its heading, divider and text together when its
        // value is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                // show the current track info
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup is chosen by item type. Live streams use MetadataTask, unless the uri
            // failed before, in which case empty metadata shows at once. Assets use AssetInfoTask
            // and everything else uses StreamInfoTask.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // check if this track is a stream
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewHtml(item.uri)) {
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                if (result == DownloadResult.empty()) {
                                    // remember the failed lookup so it isn't repeated
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataTask lookupClient = new MetadataTask(callback);
                        infoTask = lookupClient;
                        lookupClient.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            // The tags are stashed in the field first, because showTrackInfo takes
                            // them from there.
                            infoTags = tags;
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        infoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Folder "audio" and uri "rain.mp3" give "audio/rain.mp3". A null or
                            // empty folder, or no playlist, leaves the uri alone.
                            String path = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetPath : assetPath;

                            // openFd throws IOException when the asset cannot be opened this way,
                            // for example when it is missing or stored compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup state is cleared, and the dialog shows the
                            // item without extra info.
                            infoTask = null;

                            pendingInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is simply removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // request the write settings permission
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then explains why the system write-settings screen is needed. OK
        // opens that screen with request code 50; Cancel or back clears the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showRetryDialog(msg, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen re-checks the grant. If it was granted and a request
        // is still pending, the flow continues with the storage permission step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission was granted by user, otherwise do nothing
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
