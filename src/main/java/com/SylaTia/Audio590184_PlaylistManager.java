package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background.
 * Keeps a static reference to the currently loaded playlist.
 */
public class Audio590184_PlaylistManager extends IntentService {

    /**
     * Action for begins loading a Playlist from a file.
     */
    private static final String ACTION_LOAD = "com.SylaTia.Audio590184.PlaylistManager.action.LOAD";

    /**
     * Action for expanding the Playlist.
     */
    private static final String ACTION_EXPAND = "com.SylaTia.Audio590184.PlaylistManager.action.EXPAND";

    /**
     * Action for saving the Playlist.
     */
    private static final String ACTION_SAVE = "com.SylaTia.Audio590184.PlaylistManager.action.SAVE";

    /**
     * Action for cancelling operation.
     */
    private static final String ACTION_CANCEL = "com.SylaTia.Audio590184.PlaylistManager.action.CANCEL";

    /**
     * Notification that the playlist was saved.
     */
    private static final String BROADCAST_SAVED = "com.SylaTia.Audio590184.PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";

    /**
     * Notification that the playlist was loaded.
     */
    private static final String BROADCAST_LOADED = "com.SylaTia.Audio590184.PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";

    /**
     * Notification that no playlist could be loaded.
     */
    private static final String BROADCAST_NOT_LOADED = "com.SylaTia.Audio590184.PlaylistManager" +
            ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Notification that the playlist was expanded.
     */
    private static final String BROADCAST_EXPANDED = "com.SylaTia.Audio590184.PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";

    /**
     * A possible broadcast event that resulted in an error.
     */
    private static final String BROADCAST_ERROR = "com.SylaTia.Audio590184.PlaylistManager" +
            ".broadcast.ERROR";

    /**
     * Name of the parameter that specifies the name of the playlist file.
     */
    private static final String EXTRA_FILENAME =
            "com.SylaTia.PlaylistManager.extra.FILENAME";

    /**
     * Name of the parameter that specifies whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the parameter that specifies the resource id of the array of filenames of tracks
     * in the playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of the parameter that specifies the resource id of the array of titles of tracks
     * in the playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of the parameter that specifies the resource id of the array of descriptions of tracks
     * in the playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of the parameter that specifies the resource id of the array of types of tracks
     * in the playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the parameter that specifies the age where playlist must be newer than in order
     * to load it.  Ignored if non-positive.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter of error broadcast that specifies status in string form.
     */
    private static final String EXTRA_STATUS =
            "com.SylaTia.PlaylistManager.extra.STATUS";

    /**
     * Parameter of broadcasts that specifies the id of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the shared preferences holding the cached status.
     */
    private static final String PREFS_NAME = "com.SylaTia.Audio590184.PlaylistManager";

    /**
     * Key of the cached status in the shared preferences.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reference to currently loaded playlist, whether it was loaded from a file or created
     * programmatically.  Null indicates no current playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Current status of playlist loading or expanding operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when the cancel action is received.
     * */
    private volatile boolean cancelled;

    /**
     * Used to manage loading playlist items from the disk.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to manage expanding playlist items into other items.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Used to broadcast results of operations.
     */
    private LocalBroadcastManager localBroadcastManager;


    public Audio590184_PlaylistManager() {
        super("Audio590184_PlaylistManager");
    }

    /**
     * Create intent that causes this service to load a Playlist from the specified file.
     *
     * @param context Beginning activity; reference to the context for the new intent.
     * @param filename Name of file to be loaded.
     * @return Newly created intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Intents built here are handled by onHandleIntent on the service's single worker thread,
        // one at a time.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio590184_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist, so a saved playlist loads whatever
        // its timestamp.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Read status value from cache.
     * @param context Context used to read the shared preferences.
     * @return Cached status; UNKNOWN if none is cached.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences cache = context.getSharedPreferences(
                PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
        // The status is kept in shared preferences, so it outlives this service instance and can
        // be read from static callers.
        if (cache != null && cache.contains(STATUS_KEY))
        {
            String statusString = cache.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant breaks reading a status cached under the old name.
            theStatus = PlaylistStatus.valueOf(statusString);
        }
        return theStatus;
    }

    /**
     * Called to load a playlist from a file.
     *
     * @param filename         Filename of Playlist.
     * @param maxAgeMillisecs  Maximum age of the playlist; ignored if non-positive.
     * @return Loaded playlist or null if an error happened loading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus theStatus;
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // Check if it is safe to return playlist at this point.
                if (!loader.isCancelled()&&!loader.hasFailed()) {
                    // Age is measured from the time taken before load started, so time spent
                    // loading does not count. Example: maxAge 86400000 and timestamp 90000000 ms
                    // before now gives age 90000000 > 86400000, so STALE and null.
                    long playlistAge = now - loader.timestamp;
                    // A negative age (timestamp later than now) also counts as STALE. The check is
                    // skipped when maxAgeMillisecs is 0 or less.
                    if ((maxAgeMillisecs > 0)&&
                        ((playlistAge < 0)||(playlistAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                theStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                theStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from a catch block; each successful path has already returned.
            setStatus(theStatus);
        }
        return playlist;
    }

    /**
     * Returns the prefix used to identify shared preferences.
     *
     * @return Prefix string.
     */
    public static String getPrefix() {
        return "com.SylaTia.Audio590184.PlaylistManager.";
    }

    /**
     * Set the currently loaded playlist.
     *
     * @param thePlaylist Playlist to be stored as the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist thePlaylist) {
        loadedPlaylist = thePlaylist;
    }

    /**
     * Saves the Audio590184 Playlist to the specified file.
     *
     * @param playlist  Playlist to be saved.
     * @param filename  File where playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load. While status is SAVING, onDestroy does not
            // mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves the extra out.
        broadcastError(filename, null);
    }

    /**
     * @param theStatus New status of the current operation.
     */
    private void setStatus(PlaylistStatus theStatus) {
        // The field feeds broadcasts from this instance. The persisted copy serves isLoading,
        // isSaving and isExpanding.
        status = theStatus;
        writeStatus(STATUS_KEY, theStatus);
    }

    /**
     * Invoked when playlist was successfully saved to disk.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Cache current status of operation so separate calls to the service which are
     * subsequently made after this thread terminates will know what to do.
     *
     * @param key       Preference key.
     * @param theStatus Status to store.
     */
    private void writeStatus(String key, PlaylistStatus theStatus) {
        SharedPreferences cache = getSharedPreferences(
                PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
        if (cache != null) {
            SharedPreferences.Editor editor = cache.edit();
            if (editor != null) {
                editor.putString(key, theStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Invoked when operation resulted in an error.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever setStatus last stored, so callers must set the status before
        // broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns reference to currently loaded playlist.
     *
     * @return Playlist reference; null if no playlist is loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates if loaded playlist is currently expanding.
     * @param context Context to use for read shared preference for status.
     * @return True if loaded playlist is expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reports the last persisted status from any instance of the service, not necessarily an
        // operation still running.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if playlist is currently loading.
     * @param context  Context to use to read shared preference for status.
     * @return True if playlist is loading or expanding; false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if playlist is currently saving.  Expanding also counts as saving.
     * @param context Context to use for read shared preference for status.
     * @return True if playlist is saving or expanding; false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running load, but not while a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Cancellation arrives through onStartCommand on the main thread,
     * which is why the cancel flags are volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist from a file
                setStatus(PlaylistStatus.LOADING);
                // extract the filename from the action intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours and applies only when the extra is absent;
                // buildLoadIntent always sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                 86400000L);

                // Validate filename
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Make sure playlist wasn't cancelled during load
                    if (cancelled||((loader != null) && loader.isCancelled())||
                        (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;  // Store reference to loaded playlist.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist to specified tracks.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so the later assignment uses the qualified
                // name.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Captured before expanding so error broadcasts can still name the playlist.
                    String playlistID = loadedPlaylist.id;

                    // extract the id roots to the resources from the action intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true if the extra is set; savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if ((loadedPlaylist != null)) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                     loadedPlaylist.name);

                            if (expander != null) {
                                final String[] filenames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies metadata so the expanded playlist keeps the source's
                                // title, author, description and version.
                                expander.name = loadedPlaylist.name;
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.version = loadedPlaylist.version;
                                // Expansion runs synchronously here. A cancel from onStartCommand
                                // can stop it while it runs.
                                expandedPlaylist = expander.
                                        expand(filenames, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // Notify of cancellation and quit thread if playlist was cancelled
                    // while expanding.
                    if ((expander != null) && expander.isCancelled()) {
                        // Returns before EXPANDED is set or any save happens, so a cancelled
                        // expansion is never stored or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store reference to loaded playlist.
                            Audio590184_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save starts after the EXPANDED broadcast, so status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save a playlist to disk.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Stopping service is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because a CANCEL queued for onHandleIntent would only run after the current
        // operation ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader!=null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            // IntentService quits its looper on destroy, so intents still queued are dropped. The
            // running onHandleIntent still returns normally.
            stopSelf();
        }
        // The superclass still queues this intent, so CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
