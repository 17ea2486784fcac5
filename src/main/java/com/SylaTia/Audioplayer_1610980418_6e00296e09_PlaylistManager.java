/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Loading goes through loadPlaylist and handleLoadSuccess. Expansion builds a new playlist from
 * string-array resources and can chain into savePlaylist. Every step records a PlaylistStatus both
 * in the volatile field and in private SharedPreferences, so the static helpers can read progress
 * from other components. Cancellation arrives through onStartCommand on the main thread, ahead of
 * queued work.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.SylaTia.Playlist.PlaylistExpander;
import com.SylaTia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610980418_6e00296e09_PlaylistManager extends IntentService {

    /**
     * Action names handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers inside this app process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.broadcast.ERROR";

    /**
     * Keys used both in request intents and in result broadcasts; unlike the action names they do
     * not begin with getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays read for ACTION_EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file and key that hold the persisted status name.
     */
    private static final String PREFS_NAME = "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * replaces and uses these on the worker thread.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it keeps its value after the service is destroyed and is shared with other
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audioplayer_1610980418_6e00296e09_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1610980418_6e00296e09_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service with action ACTION_LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610980418_6e00296e09_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
        // onHandleIntent would default to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action ACTION_LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                final long curDateTimeInMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // loading was cancelled or failed, so don't return a partial playlist
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age is now minus the timestamp read by open. With maxAgeInMillis 86400000
                    // (24 hours), a file stamped one hour ago gives 3600000 and loads as FRESH. A
                    // file stamped 25 hours ago, or in the future (negative age), becomes STALE,
                    // and null is returned.
                    final long ageInMillis = curDateTimeInMillis - playlistFile.timestamp;
                    if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        playlist = playlistFile.load(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors; in each
                // failure path playlist stays null.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component;
     * it gives UNKNOWN when nothing was stored. Enum valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ name, so receivers can recognise this
     * service's actions by it.
     */
    public static String getActionPrefix() {
        return "com.SylaTia.Audioplayer_1610980418_6e00296e09.PlaylistManager.";
    }

    /**
     * Sets the playlist that is shared with other components.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * before any file is touched. On success the status goes from SAVING to SAVED and
     * PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // fail fast pattern
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets a cancel reach this saver, but onDestroy leaves it alone
        // while the status is SAVING.
        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preference in step; broadcastError reads the field, so callers must
     * set the status before broadcasting.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast_intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so it names whatever updateStatus last set; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast_intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from any context without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onCreate runs before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // stop the unfinished file operation
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86400000 ms) applies only when the extra is absent;
            // createLoadIntent always passes 0.
            final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
            // Cancellation is checked after loading finishes. A cancel that arrived during the
            // load turns the result into CANCELLED_LOADING and an error broadcast, even when a
            // playlist was read.
            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    handleLoadSuccess(playlist, filename);
                } else {
                    final Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast_intent);
                }
            } else {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist old_playlist = getCurrentPlaylist();
            // Expansion works on the current playlist; without one it ends at once with
            // ERROR_EXPANDING.
            if (old_playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expanding so the error broadcasts below can name the playlist.
            final String playlistId = old_playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs the extra set and a filename other than empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            // A cancel received before expansion starts ends the request without building
            // anything.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_playlist.id);
                return;
            } else if (old_playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(old_playlist.id, old_playlist.name);
                    if (expander != null) {
                        // The four arrays are read by resource id and handed to the expander
                        // together.
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                        // Copies the old playlist's metadata so the expanded one keeps it; only
                        // the tracks come from the resources.
                        expander.category = old_playlist.category;
                        expander.description = old_playlist.description;
                        expander.artwork = old_playlist.artwork;
                        expander.version = old_playlist.version;
                        playlist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }
            // Cancellation takes precedence: a cancelled expander reports CANCELLED_EXPANDING even
            // if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // Status and AudioService are updated before handleExpandSuccess stores,
                // broadcasts and optionally saves the playlist.
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    handleExpandSuccess(playlist, saveAfterExpanding, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets its own status again; this earlier SAVING covers the moment before
            // it runs.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void handleLoadSuccess(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers that call getCurrentPlaylist get the new
            // playlist.
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast_intent);
        }
    }

    private void handleExpandSuccess(Playlist playlist, boolean saveAfterExpanding, String filename) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcast_intent);
        }
        // Saving after the broadcast moves the status from EXPANDED through SAVING to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is queued, so a cancel takes effect while an
        // earlier request is still in onHandleIntent instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // loadPlaylist checks isCancelled after open, and onHandleIntent checks it
                    // again after loadPlaylist returns.
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
