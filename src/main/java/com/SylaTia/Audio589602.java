/*
 * Drives an audio screen for one playlist: a track list with play, pause, previous, next, shuffle
 * and repeat controls. Playback runs in the bound AudioService and downloaded copies are kept by
 * the bound AudioCacheService. The playlist is either built in place from resource arrays or
 * obtained from the Audio589602_PlaylistManager service, which loads, expands and saves it and
 * answers through local broadcasts; PlaylistManagerReceiver installs each result and hands it on
 * to the playback service. Receivers registered in onStart and removed in onStop keep the seek
 * bar, times, title, buttons and list rows in step with both services, while CacheSyncTask checks
 * cache entries against the files on disk. Row context menus set a track as ringtone, notification
 * or alarm sound after the needed permission steps, share it, show a track info dialog, or queue,
 * cancel and delete downloads, and shuffle and repeat choices persist in shared preferences that
 * are read before any playlist or service value.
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

import com.SylaTia.AudioService.PlaybackState;
import com.SylaTia.CacheItem.CacheState;
import com.SylaTia.Playlist.RepeatMode;
import com.SylaTia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and also takes row clicks and row
 * context-menu requests from PlaylistAdapter; refreshList passes this same instance to the
 * adapter's constructor for each of those listener roles.
 */
public class Audio589602 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * One checker is shared by every instance of this screen and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate; all four receivers are registered on it in onStart and removed from it
     * in onStop, so broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean retainingInstance;
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the toolbar background colour passed to onToolbarSwatchReady, kept only when that
     * colour is not -1, and painted onto the music controls layout.
     */
    private int toolbarColor;

    /**
     * A value of -1 means unset; onCreate fills it from AppInfo.getThemeId, and share actions pass
     * it to AppInfo.getAppName to build the fallback text when a track yields no description.
     */
    int stationId = -1;
    /**
     * This field and the next carry a ringtone request across permission dialogs and the system
     * settings screen: the request code (1 ringtone, 2 notification, 3 alarm) and the list
     * position of the track. Both are -1 when nothing is pending, and both go into the saved
     * instance state so a pending request survives activity recreation while the settings screen
     * is showing.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so each new message replaces the text of the
     * previous one instead of queueing a fresh toast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the play, pause, previous and next buttons, the time and title texts and
     * any indicator that is switched on; secondaryColor tints indicators that are off. Both keep
     * this initial value until applyThemeColors runs.
     */
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The playlist shown in the list. It is replaced by a loaded or expanded playlist from the
     * manager and, on connection, by the service's own instance when both describe the same
     * playlist, so the list and the service can end up sharing one object.
     */
    private Playlist playlist;
    private AdController cacheStatusListener;

    private SeekBar seekBar;
    /**
     * These flags gate which context-menu actions are offered and acted on; shareActionVisible
     * decides whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Last text given to setTrackTitle, kept even while the view is missing; it is saved as
     * StatusText and restored in onCreate, and several handlers compare it with the no_track
     * string before overwriting it.
     */
    private String trackTitle;
    /**
     * Blink phase for the current-time view: each blinker tick shows or hides the view according
     * to this flag and then flips it.
     */
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; task listener
     * callbacks use it to touch dialogs and toasts from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable toggles the visibility of the current-time view, not the title view; it does
     * nothing until that view has been looked up. resetTitleBlink starts it and makes the view
     * visible again, and the Paused state stops it.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = ! titleVisible;
            }
        }
    });

    /**
     * Each receiver is null while unregistered: onStart creates and registers only the null ones,
     * and onStop unregisters and nulls them, so repeated onStart calls never register a receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache so the next
     * call finds the view again. When the view is absent only the field is updated.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; resetTitleBlink depends on this call having cached
     * timeCurrentView, because it does nothing while the field is null.
     */
    private void setCurrentTime(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the answer is
     * true; from API 23 on it comes from Settings.System.canWrite, which reflects the user's
     * choice on the system screen.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * The same listener receives both OK and Cancel, so callers branch on the which argument; the
     * cancel listener covers dismissal by back press or a touch outside, which calls neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Second permission step for setting a sound, reached once write-settings access exists. The
     * request is stored first so callbacks can finish it. Without storage permission the user
     * either sees a rationale dialog before the system request, or gets the system request
     * directly; the result arrives in onRequestPermissionsResult under the same code. With
     * permission already granted the code maps straight to a sound type. Example: choosing alarm
     * on row 4 calls this with (3, 4) and, if granted, ends in setItemAsSound(4, TYPE_ALARM).
     */
    private void requestWriteAndSet(int requestCode, int listIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = listIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRequestRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The pending request code doubles as the permission request code, so
                            // onRequestPermissionsResult can tell which sound type was asked for.
                            ActivityCompat.requestPermissions(Audio589602.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              Audio589602.this.pendingRequestCode);
                            break;
                        }

                        // Cancel drops the pending request, so a later result cannot act on a
                        // stale track position.
                        default: {
                            Audio589602.this.pendingRequestCode = -1;
                            Audio589602.this.pendingRingtoneType = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio589602.this.pendingRequestCode = -1;
                        Audio589602.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio589602.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending values below are cleared either
            // way.
            switch (requestCode) {
            case 1: {
                setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission uses to open the system write-settings
     * screen. The result code is ignored and the permission is checked again; if it is now granted
     * and a request is still pending, the flow re-enters requestWriteAndSet, which moves on to the
     * storage permission step. Every code, 50 included, is then passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50: {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                    this.requestWriteAndSet(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 act only when the first grant result is PERMISSION_GRANTED, using the stored
     * track position. Whatever the code, both pending values are reset afterwards, so each request
     * is answered at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * First permission step for setting a sound: a confirmation dialog, then on OK the system
     * write-settings screen for this package, opened with request code 50 so onActivityResult can
     * resume the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI scopes the settings screen to the com.SylaTia package instead
                    // of listing every app.
                    intent.setData(Uri.parse("package:com.SylaTia"));
                    Audio589602.this.startActivityForResult(intent, 50);
                    break;
                }
                default: {
                    Audio589602.this.pendingRequestCode = -1;
                    Audio589602.this.pendingRingtoneType = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio589602.this.pendingRequestCode = -1;
                Audio589602.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file of that name
     * exists in the cache service's directory.
     */
    private static boolean isCachedFile(Audio589602 activity, String path) {
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(activity.audioCacheService.getDirectory(), path).exists();
    }

    /**
     * Background pass that reconciles the cache service's entries for the shown playlist with the
     * files on disk and with the playback service's state, returning a Boolean that says whether
     * any row needs redrawing. The activity field must be set before execute, as startCacheSync
     * does; doInBackground reads the activity's playlist and services off the main thread, and
     * onPostExecute redraws the list on it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio589602 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true as soon as any entry's flag or state is changed, so the list is redrawn
            // only when something actually moved.
            boolean needsUpdate = false;
            final Playlist currentPlaylist = this.activity.playlist;
            if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
                // Both storage checks are read once per pass. When storageReadable is false, isCachedFile
                // is never consulted, so every kept flag below is cleared and every DOWNLOADED
                // entry drops back to NONE.
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();
                // With the playback service bound the pass also derives playing, paused and
                // stopped states; without it only downloaded files are checked, in the else
                // branch.
                if (this.activity.audioService != null) {
                    // An item counts as active only when the service is playing this same
                    // playlist; otherwise an empty item stands in for the current track in the
                    // comparisons below.
                    final boolean activePlaylist = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem activeItem = (activePlaylist) ? this.activity.audioService.getCurrentItem()
                                                               : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    // The loop re-checks cancellation before each item, so startCacheSync or
                    // onStop can cut a pass short between items.
                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean active = item.isSameAs(activeItem);
                            // Only uris the cache service already knows are reconciled; other rows
                            // are not added to the cache here.
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A kept entry whose file is gone, or that cannot be checked on
                                // unreadable storage, loses its kept flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (storageReadable && Audio589602.isCachedFile(this.activity, cacheItem.fileName)) {
                                        exists = true;
                                    }
                                    if (! exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageReadable && Audio589602.isCachedFile(this.activity, cacheItem.fileName)) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                // Queued items start downloading only when storage is writable
                                // right now, and never for streams or items that refuse download.
                                if (storageWritable && (cacheItem.state == CacheState.QUEUED)) {
                                    if (item.isCacheable() && (! item.type.isLiveStream())) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItem.state == CacheState.PLAYING) || (cacheItem.state == CacheState.STREAMING)) {
                                    if (! activePlaylist || ! active) {
                                        this.activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // Runs for the active track even when the cache has no entry for it: a
                            // playing service yields STREAMING or PLAYING, a paused one PAUSED,
                            // and any other service state leaves the entry as it is.
                            if (activePlaylist && active) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, exactly as in the
                    // bound branch; no play states are touched.
                    final int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (storageReadable && Audio589602.isCachedFile(this.activity, cacheItem.fileName)) {
                                        exists = true;
                                    }
                                    if (! exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageReadable && Audio589602.isCachedFile(this.activity, cacheItem.fileName)) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The boolean is boxed on return; onPostExecute casts it back to Boolean.
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (! isCancelled() && needsUpdate && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts, but only while the service is playing this
     * screen's playlist; broadcasts about another playlist are dropped at once so they cannot
     * overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("incomplete-switch")
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The state extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a null or unknown name.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                // A new track is being prepared: the title comes from the service, the pause
                // button shows, blinking restarts and position and time drop to zero before any
                // position broadcast arrives.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                // On stop the seek bar resets, the play button shows and the title is blanked,
                // unless the title is the no_track text, which is left in place.
                case Stopped: {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    if ((trackTitle != null) && ! trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                }
                // Pausing stops the blinker without forcing visibility, so the current-time view
                // keeps whatever phase the last tick left it in.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                    break;
                }
                }
                // Every handled state change redraws the list, since rows depend on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
                        (trackTitle != null) && ! trackTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the message; a missing message leaves the
                // title unchanged.
                String errorMsg = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager results into screen updates: LOADED and EXPANDED install the
     * manager's playlist, NOT_LOADED starts an expansion, and ERROR ends the refresh progress only
     * for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is repointed only when it
                // has no playlist or is on this screen's old one, so a service busy with another
                // playlist is not switched over.
                boolean updateService = ((audioService != null) &&
                                             ((audioService.getPlaylist() == null) ||
                                              audioService.getPlaylist().isSamePlaylist(playlist))
                                          );
                // Modes are captured before the swap so the loaded playlist takes the screen's
                // current shuffle and repeat choices rather than whatever it carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589602_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried over before the list is
                    // rebuilt, so the highlighted row and the service agree.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves here; the EXPANDED path relies on the expand
                    // request, which asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Reapplies seek bar, times and buttons for the newly installed playlist, and
                    // if the service is paused on it, stops the blinker as the Paused broadcast
                    // would.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example a file older than the requested maximum
                // age, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = ((audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                               audioService.getPlaylist().isSamePlaylist(playlist))
                                          );
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589602_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress ends after any expansion result, even when no playlist came
                // back.
                hideRefreshButton();
            } else if ("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SylaTia.Audio589602.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, and every other status is ignored.
                String playlistStatus = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Also registered for STATUS_CHANGE, which has no branch of its own and only reaches the list
     * redraw at the end.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            final String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // The message extra is preferred; the FILE extra is the fallback, and showToast
                // ignores a null or empty result.
                showToast((errorMsg != null) ? errorMsg : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running cache pass and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task is built for every pass because an AsyncTask instance can be executed only
        // once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Null until the cache connection arrives and again after it is lost; download, delete and
     * download-and-play fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Same pairing as serviceBound and bindRequested, for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * At most one pass is kept; a new pass cancels the previous one and onStop cancels and drops
     * it.
     */
    private Audio589602.CacheSyncTask cacheSyncTask;

    /**
     * Receives the playback service binding; onStart and playTrack bind with it, and onStop
     * releases it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Wires the screen to the bound service. binder.serviceReference.get() may yield null, which
            // the checks below tolerate.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            }
            // Reconciles playlists once connected: an empty service gets this screen's playlist; a
            // service already on the same playlist keeps its own instance, which this screen and
            // the adapter then adopt along with its current index and state; a service busy with a
            // different non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested through the AutoPlayTrack intent extra starts as soon as the
                // service connects, and a pending reload starts from track 0; each request is
                // consumed so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }
            // Indicators are refreshed here because the modes may now come from the service when
            // no playlist or preference supplies them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; the connection configures the cache, gives it to the
     * list adapter and starts a reconcile pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat file is loaded before this screen's own
            // Audio589602_cache.dat is opened; this order is kept as written.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589602_cache.dat");
            // The adapter may not exist yet; in that case refreshList passes the service when it
            // creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag, the service reference and the listener are cleared.
            cacheBound = false;
            audioCacheService = null;
            cacheStatusListener = null;
        }
    };

    /**
     * The requested state is downgraded to not playing unless the service is on this screen's
     * playlist, so another screen's playback shows the play button here. Exactly one of play and
     * pause is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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
     * needRefreshAction keeps the refresh item in the menu, and is set only for expandable
     * playlists. startProgressWhenReady records that the refresh view should be expanded once the
     * menu exists. refreshMenuItem is null whenever the item is absent. The two flags are saved in
     * instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Both are created in onCreate and the receivers, connections and playTrack read recyclerView
     * without checking it, so they rely on onCreate having run.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private boolean needsReload;
    /**
     * Result of Playlist.isExpandable over the track types and files. When true the playlist goes
     * through the manager's load and expand actions, the menu keeps a refresh item, onRestart
     * reloads or re-expands and onStop saves; when false the playlist is built in place. The value
     * is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * List position to play once the playback service and playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh item's action view while an expansion runs. When the menu has not been
     * created yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        boolean success = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            success = true;
        }
        startProgressWhenReady = (! success);
    }

    /**
     * Collapses the refresh view and drops any request that was still waiting for the menu.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is cached only when found; the time text resets regardless.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on each call because onStop drops the reference. With the service on
     * this playlist the bar is enabled, and once prepared it takes the duration as maximum and the
     * position as progress; while playing, progressUpdater is scheduled after 1000 ms. A fresh
     * change listener is installed each time. Otherwise the bar is disabled and zeroed, the
     * buttons show play, the times read 0:00, the title reads no_track and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no title is set, or
                    // it shows no_track, so an error message or a newer title stays.
                    if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means unknown and is shown as 0:00 at the
                    // start of the bar; a duration of -1 likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: the service seeks when it still plays this playlist, while
                // the time text follows the drag either way, as long as the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop. The loop also ends when onStop sets seekBar
     * to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Preferences come first. loadRepeatPref returns null only when getPrefs does, and otherwise
     * defaults to OFF when nothing has been saved, so the playlist, service and OFF fallbacks are
     * used only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the preference default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode sm = loadShufflePref();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Shuffle and repeat modes live in this named private file, kept apart from the activity
     * preferences used for the list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored string is written only by setRepeatMode from a constant's name(); a different
     * string would make valueOf throw.
     */
    private RepeatMode loadRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatPref, reading PLAYLIST_MODE, which setShuffleMode writes.
     */
    private ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * sent, so it is already in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.SylaTia.Audio589602.PlaylistManager.action.SAVE", null, this, Audio589602_PlaylistManager.class);
        saveIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589602_playlist.json");
        Audio589602_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The maximum age in milliseconds travels with the LOAD request, and the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while restoring a
     * track info request and 86,400,000 (one day) otherwise.
     */
    private void loadPlaylist(long thresholdMilliSecs) {
        Intent loadIntent = new Intent("com.SylaTia.Audio589602.PlaylistManager.action.LOAD", null, this, Audio589602_PlaylistManager.class);
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589602_playlist.json");
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", thresholdMilliSecs);
        startService(loadIntent);
    }

    /**
     * Builds an empty named shell carrying the current modes and this class as owner, installs it
     * as the manager's loaded playlist, and sends the resource array ids describing every track.
     * The manager is asked to save after expanding, and the refresh progress shows until an
     * EXPANDED or ERROR broadcast ends it. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.SylaTia.Audio589602.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589602_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio589602/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio589602_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589602_track_files);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589602_track_titles);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589602_track_descriptions);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589602_track_types);
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589602_playlist.json");
        expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshButton();
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void mergeServicePlaylist(Playlist inPlaylist) {
        // Both callers assign the field before calling, so the field and inPlaylist refer to the
        // same object here. When the service's playlist does not match it and is a different
        // playlist, the method returns without touching the service. Otherwise the index comes
        // from the service playlist when its item there is the service's current item; if not, the
        // current item is searched in inPlaylist by equality and then by uri. Example: the service
        // plays uri X at index 5 of its old list; X sits at 7 in the new list, so index 7 is
        // applied.
        if ((audioService != null) && (inPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(inPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = inPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = inPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (inPlaylist.isValidIndex(index)) {
                        inPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied onto the new
                // playlist, and the service is then pointed at it with a fresh retry count.
                inPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(inPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The adapter is created once, bound to this activity and the row layout and given the cache
     * service; later calls only swap its playlist. After each call the saved scroll position is
     * restored and, when the service and playlist are ready, any autoplay or reload request runs.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589602));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                // Autoplay only starts when the service is stopped, or paused on a
                // different playlist. The autoplay index is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = (! playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (needsReload) {
                    boolean playlistChanged = (! playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                needsReload = false;
            }
        }
    }

    /**
     * True only when the service and the playlist exist and the service's playlist is the same one
     * as this screen's; most UI updates and service commands depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED passes; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: external storage, playlist, a valid index, not a live stream, and
     * telephony for ringtones; the first failure shows its own toast. Only when all pass are the
     * item, the playlist folder and the sound type sent to SetRingtoneService. An invalid index
     * leaves the item null and ends in the could-not-get-item toast.
     */
    private void setItemAsSound(int listIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this screen are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Does nothing until setCurrentTime has cached the current-time view; otherwise restarts the
     * blinker and makes the view visible at once.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null)
                && (timeCurrentView != null)) {
            titleBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A contrasting colour of -1 means none was supplied, and the active colour then comes from
     * the primary colour of the toolbar theme, if the theme attribute resolves. The secondary
     * colour starts equal to the active one and is derived from the theme when available. Play,
     * pause, previous, next and the texts take the active colour, and both indicators take the
     * secondary one until updateShuffleIndicator or updateRepeatIndicator recolours them.
     */
    private void applyThemeColors(int toolbarContrastingColor) {
        if (toolbarContrastingColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = toolbarContrastingColor;
        }
        secondaryColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The current index moves even when playback cannot start. Playback needs a row at that
     * position in the adapter and a bound service: the service gets this playlist and a PLAY
     * request carrying the index, and the cached title view is dropped so the next setTrackTitle
     * looks it up again. If the service is not bound, the same intent is used to bind with flag 1,
     * BIND_AUTO_CREATE; if it is bound, the seek bar refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A null uri counts as unchanged. Any other uri counts as changed unless it equals the last
     * stream whose metadata fetch failed, so that stream is not fetched again.
     */
    private boolean isUrlChanged(String urlStr) {
        if (urlStr == null) {
            return false;
        }
        return ! urlStr.equals(lastFailedUri);
    }

    /**
     * With a title, the text is the title followed by the non-empty artist, album and year in
     * parentheses, separated by commas, then the uri if the item is remote. Example: title Song,
     * artist A, no album, year 1999 gives Song (A, 1999). Without a title the uri alone is used,
     * and a null item gives an empty name; the result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    trackName = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                trackName = title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackName = trackName + " (";
                    if (haveArtist) {
                        trackName = trackName + artist;
                        if (haveAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName = trackName + album;
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{trackName});
    }

    /**
     * Shuffle on only recolours the current icon with the active colour; sequential and any other
     * mode reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon in the active colour; ALL_TRACKS and OFF share the repeat
     * icon and differ only in colour, active and secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            final int drawableId;
            switch (repeatMode) {
            default:
            case OFF:
                drawableId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                drawableId = R.drawable.ic_repeat_one_black_24dp;
                repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                drawableId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode is applied to the screen's playlist, which is reshuffled when the mode is SHUFFLE.
     * The service's playlist takes the same mode and is reshuffled only when there is no screen
     * playlist or its order differs from the screen's. The indicator updates, the choice is
     * committed under PLAYLIST_MODE, and a non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist workingPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            workingPlaylist = playlist;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((workingPlaylist == null) || ! servicePlaylist.hasSameOrder(workingPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor Editor = prefs.edit();
            if (Editor != null) {
                Editor.putString("PLAYLIST_MODE", shuffleMode.name());
                Editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The service, the playlist, the indicator and the REPEAT_MODE preference are all updated;
     * commit writes synchronously, so getRepeatMode reads the new value straight away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor Editor = prefs.edit();
            if (Editor != null) {
                Editor.putString("REPEAT_MODE", repeatMode.name());
                Editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first completely visible row, falling back to 0 when none is fully visible, in
     * the activity's own preferences together with the playlist's player state and current index.
     * onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor Editor = prefs.edit();
                if (Editor != null) {
                    Editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        Editor.putString("playerState", playlist.playerState.name());
                        int lastTrack = playlist.getCurrentIndex();
                        Editor.putInt("currentTrack", lastTrack);
                    }
                    Editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll position is read back; the stored player state and current track are not
     * used here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ids for the managed showDialog API: the track info dialog and its indeterminate progress
     * dialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * These values fill the track info dialog in onPrepareDialog; all are written to the saved
     * instance state so the open dialog can be rebuilt after recreation, with its description
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as a parcelable, and a non-null value in
     * onCreate means the fetch resumes when the restored progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; OK and cancel clear it, and onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because task listener callbacks write it while onPrepareDialog reads it; it names
     * the last live stream whose metadata fetch failed.
     */
    volatile String lastFailedUri;
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show. Closing the info dialog by OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
     * request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DLG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(Audio589602.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        }
        case DLG_GETTING_TRACK_INFO: {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The info dialog shows the title, or track_has_no_title when it is empty, then each optional
     * section (artist, album, year, stream status text, description) together with its heading and
     * separator only when it has text. The progress dialog starts the fetch here, so preparing it
     * after recreation resumes a pending request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DLG_TRACK_INFO: {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0)
                    ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the new description text
                            // has been laid out; an earlier scroll would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // Picks a fetch by item kind. A live stream that has not failed before goes to
        // MetadataTask; one that already failed shows the dialog at once with an empty result.
        // Other items go to AssetInfoTask when packaged as assets and to StreamInfoTask otherwise.
        // A missing item only removes the progress dialog and shows the error toast.
        case DLG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isUrlChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener listener =
                        new StreamInfoTask.Listener() {

                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult metadata) {
                                // The tags argument is not used; only the stream result reaches
                                // showTrackInfo, which posts to the handler itself.
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String emsg) {
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio589602.this, R.string.error_could_not_obtain_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // Recording the failure makes isUrlChanged false for this uri, so
                                // the next request shows the offline dialog instead of fetching
                                // again.
                                lastFailedUri = item.uri;
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        DownloadResult metadata = DownloadResult.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

                        @Override
                        public void onStreamInfo(StreamInfoTask task, final AudioItem trackInfo, DownloadResult result) {
                            // The task and pending item are cleared before the post, so a save
                            // during the wait no longer carries them into a restore.
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        String title = (trackInfo != null) ? trackInfo.title : null;
                                        // Tag values win when present, but an empty or missing tag
                                        // title falls back to the playlist item's title; the
                                        // stream status text is cleared and the description always
                                        // comes from the item.
                                        trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                                        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onError(String emsg) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio589602.this, R.string.error_could_not_obtain_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            String resourceName = item.uri;
                            // Example: folder tracks and uri a.mp3 open tracks/a.mp3; an empty or
                            // null folder opens a.mp3 as given.
                            if (playlist != null && playlist.folder != null) {
                                if (! "".equals(playlist.folder)) {
                                    resourceName = playlist.folder + "/" + resourceName;
                                }
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor; that case takes the same error path as
                            // a failed fetch.
                            AssetFileDescriptor afd = getAssets().openFd(resourceName);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio589602.this, R.string.error_could_not_obtain_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Audio589602.this.removeDialog(DLG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio589602.this, R.string.error_could_not_obtain_metadata, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog. A result other than null and DownloadResult.empty(), compared by reference, adds the
     * song title after a blank line and a status block: online when status is non-zero, then
     * listener counts, peak, maximum and bitrate lines. Artist, album and year are blanked, and a
     * live stream that produced no result is recorded as failed.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String infoText;
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                        item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                        String status = (result.status != 0) ?
                        getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        infoText = status + lineSep;
                        infoText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        infoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        infoText += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        infoText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastFailedUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The share item becomes an always-shown toolbar action with its icon, or is removed when
     * shareActionVisible is false. The refresh item is kept only for expandable playlists and
     * replays a progress request made before the menu existed; otherwise it is removed and its
     * reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes, which come from preferences first;
     * any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode currentShuffleMode = getShuffleMode();
                int menuId = (currentShuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                            : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleSubmenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode currentRepeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                default:
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem submenuItem = repeatSubmenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to super. Stop sends the service's stop action; repeat
     * entries act only when a playlist exists; refresh saves the list position and re-runs the
     * expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        default:
            break;
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            Playlist workingPlaylist = playlist;
            if (workingPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            Playlist workingPlaylist = playlist;
            if (workingPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            Playlist workingPlaylist = playlist;
            if (workingPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.share: {
            // Share text comes from the service when it is prepared: listening_to around the
            // now-playing text, unless that text is empty or no_track, plus the uri of a remote
            // current item. Otherwise it comes from the playlist's current item through
            // describeItem. Empty text falls back to listening_to with the app name.
            String shareTargetText = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if ((trackName != null) && (trackName.length() > 0)
                        && ! trackName.equals(getString(R.string.no_track))) {
                    shareTargetText = getString(R.string.listening_to, new Object[]{trackName});
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (shareTargetText.length() > 0) {
                            shareTargetText += " ";
                        }
                        shareTargetText += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareTargetText = describeItem(currentItem);
                    }
                }
            }
            if (shareTargetText.length() == 0) {
                shareTargetText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTargetText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 download and play, 12 download, 13 cancel download, 19 delete download) and the item id
     * carries the list position. Ringtone is offered only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position yields an empty menu; an item that exists adds its title as header
        // and a track info entry first.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                // The entry set follows the cache state: while queued or downloading only cancel
                // is offered, a kept copy offers delete, and anything else offers
                // download-and-play and download. Without the cache service the state counts as
                // NONE and the download entries show.
                CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheState.NONE;
                if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if ((audioCacheService != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // The menu item id holds the list position; the group id selects the action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // RecyclerView.NO_POSITION is -1; such an item carries no row and goes straight to super.
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
            default:
                handled = super.onContextItemSelected(item);
                break;
            // The sound actions run the write-settings step first and the storage permission step
            // second, each resuming the same request code and position.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    // Shares the describeItem text for the chosen row, with listening_to and the
                    // app name as the fallback; a missing playlist or item shows a toast instead
                    // of sharing.
                    Intent shareIntent = null;
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only the pending item is set; showing the progress dialog triggers the
                        // fetch in onPrepareDialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Two separate codes from IdGenerator.next() keep the play and load
                        // PendingIntents from matching any earlier ones with equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589602_PlaylistManager.getPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio589602_PlaylistManager.createLoadIntent(this, "Audio589602_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Queues a plain download: through a DOWNLOAD intent with autoplay false
                        // while the cache service is unbound, or directly through download when it
                        // is bound.
                        if (audioCacheService == null) {
                            Intent enqueueIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                                                 this.getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            enqueueIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Both groups start playback of the row exactly as a row click does.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null) {
                    // Pause and stop apply only while the service plays this playlist and the
                    // position is its current track.
                    if ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // The retry count resets and auto-resume is turned off before the pause
                        // request, as in the other manual commands.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean success = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // Restart seeks the service to 0 and sets the track's stored position to
                        // 0. On another playlist only the stored position changes.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        success = true;
                    }
                    // The list redraws only when a position was actually reset.
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent while the cache service is
                        // unbound, and otherwise through delete directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
                                                                 getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589602_activity_title);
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
        // Parent activity class names come from the activity_000_classes array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only expandable playlists react. Ads refresh, then the manager's stored status decides:
     * EXPANDED runs a new expansion, SAVED reloads the file if it is under one day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus now = Audio589602_PlaylistManager.readStatus(this);
            if (now == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (now == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
                loadPlaylist(24l * 60l * 60l * 1000l);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contrastingColor) {
        // -1 means no swatch colour; the music controls then keep their background, while the
        // contrasting colour is still applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons inside it are looked
     * up, and the recycler view and layout manager must exist before refreshList runs. Saved state
     * is restored next, then the playlist is either requested from the manager or built in place,
     * and the theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589602_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking a new
            // one.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppInfo.getThemeId(this);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info must be rebuilt either when the info dialog was open or when a fetch was
            // pending; the string keys mirror those written in onSaveInstanceState.
            needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsReload = false;
        // With the manager idle, an expandable playlist is loaded from file: with no age limit
        // while track info is being restored, otherwise only if under one day old. A
        // non-expandable playlist is built from the resource arrays and shown at once. With the
        // manager busy, its result arrives by broadcast; a fresh start still works out
        // expandability, and a running expansion shows the refresh progress.
        if (! Audio589602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589602_track_types, R.array.Audio589602_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(needTrackInfo ? 0l : 24l * 60l * 60l * 1000l);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589602/playlist_14";
                expander = expander.addTracks(this, R.array.Audio589602_track_files,
                                                      R.array.Audio589602_track_titles, R.array.Audio589602_track_descriptions,
                                                      R.array.Audio589602_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589602_track_types, R.array.Audio589602_track_files);
            }
            if (Audio589602_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The running fetch is cancelled and the references dropped so no callback acts on a destroyed
     * screen; the blinker is stopped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are stored each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live dialog view only
     * while the info dialog is open; otherwise the restored offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both services are bound with flag 1, BIND_AUTO_CREATE, once each, guarded by the request
        // flags; connections arrive later through audioConnection and cacheConnection. The four
        // receivers are then registered, and the seek bar is brought up to date from whatever
        // service reference is already held.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // The playback service is started through a START intent carrying player type 0.
            Intent startIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, 1);
        }
        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only expandable playlists and only when the manager is idle, so an unfinished save
        // or expansion is not overwritten.
        if (playlistExpandable && ! Audio589602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync pass is cancelled and dropped before the services are unbound, since it reads
        // both of them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        // Dropping the view references makes later lookups find fresh views; a null seekBar also
        // stops progressUpdater at its next run.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Next and previous go to the service when it plays this playlist; otherwise they only move
     * this playlist's selection and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: with the playlist's current index at 3, the PLAY request carries
                    // TRACK_INDEX 3.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

}
