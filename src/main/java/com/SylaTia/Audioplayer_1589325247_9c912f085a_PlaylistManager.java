/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file subject to an
 * age limit, EXPAND builds a full playlist from the loaded one plus four string-array resources,
 * SAVE writes the loaded playlist to a file, and CANCEL stops work in progress. Each step records
 * a PlaylistStatus both in the status field and in private SharedPreferences under PREFIX and
 * KEY_STATUS, which the static getStatus and is...() helpers read from any context. The current
 * playlist lives in a static field shared across service instances: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out. Results go out as local broadcasts, and AudioService is
 * told of each loaded or expanded playlist.
 */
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

public class Audioplayer_1589325247_9c912f085a_PlaylistManager extends IntentService {

    public static final String PREFIX_EXTRAS = "com.SylaTia.PlaylistManager.extra.";

    public static final String PREFIX = "com.SylaTia.Audioplayer_1589325247_9c912f085a.PlaylistManager";

    public static final String KEY_STATUS = "STATUS";

    public static final String EXTRA_STATUS = PREFIX_EXTRAS + "STATUS";
    public static final String EXTRA_FILENAME = PREFIX_EXTRAS + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRAS + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRAS + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRAS + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRAS + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRAS + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRAS + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRAS + "TRACK_TYPES_RES_ID";

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND store into it before
     * broadcasting, so receivers that call getLoadedPlaylist see the new playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled while the worker is inside open or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Once true it stays true for this service instance, so any later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589325247_9c912f085a_PlaylistManager() {
        super(Audioplayer_1589325247_9c912f085a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent with a maximum age of 0. This overrides the one-day default in
     * onHandleIntent and disables the age check in loadPlaylist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589325247_9c912f085a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename
     *            file to load playlist from
     * @param maxAge
     *            Maximum number of milliseconds old the playlist file is
     *            allowed to be, for it to be used. No limit if 0 or less.
     * @return playlist if successfully loaded and not too old (as
     *         defined by maxAge), null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now;
        Playlist pl = null;
        long playlistAge;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return pl;
        try {
            // The clock is read before opening, so time spent opening the file does not count
            // toward its age.
            now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // Returns null. A failed load is marked ERROR_LOADING; a cancelled one keeps whatever
            // status the caller last set.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return pl;
            }

            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the limit and the file is marked STALE. A timestamp later than now gives a
            // negative age and is also treated as stale.
            playlistAge = now - playlistFile.timestamp;
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                // Playlist is too old, stop using the file
                setStatus(PlaylistStatus.STALE);
                return pl;
            }
            // On success the status becomes FRESH and AudioService is notified here. Storing the
            // result into loadedPlaylist and broadcasting it are left to onHandleIntent.
            pl = playlistFile.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the persisted status rather than the field, so it works while the service is not
     * running. It returns UNKNOWN when nothing has been stored yet. saveStatus writes the value as
     * status.name(), which valueOf reads back.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Save playlist to a file.
     *
     * @param p
     *            playlist to save
     * @param filename
     *            to save playlist to
     */
    private void savePlaylist(Playlist p, String filename) {
        // Four inputs end in ERROR_SAVING and an error broadcast carrying the filename, which may
        // be null: a null playlist, a null filename, an empty filename, or an IOException from
        // save.
        if (p != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is created, so onDestroy leaves the save running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so the in-process value and what getStatus
     * reports stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so each caller sets the failure status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare the persisted status, so whatever an earlier run stored is what they
     * report until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a file being
        // written is allowed to finish. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = null;
                // one day
                long maxAge = 86400000L;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra replaces the one-day default only when it is present. newLoadIntent
                // sends 0, which means no age limit.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A playlist that finished loading
                    // during a cancel is still reported as CANCELLED_LOADING and is not stored.
                    // The expander check covers an expander left from an earlier EXPAND on this
                    // instance.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that read getLoadedPlaylist get
                            // this playlist.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Playlist wasn't loaded
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why loading failed.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or from setLoadedPlaylist. Without
                // one it fails at once with ERROR_EXPANDING.
                Playlist playList = loadedPlaylist;
                if (playList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playList.id;
                Playlist parsedPlaylist = null;
                boolean savePlaylist = false;
                // Each resource id defaults to 0 when its extra is absent, and each one is passed
                // to getStringArray, so callers supply all four.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, not "", so it passes this test. The save requested
                // afterwards then fails in savePlaylist's own check with ERROR_SAVING.
                if (!"".equals(filename))
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playList.id);
                    return;
                } else if (playList != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playList.id, playList.name);
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        if (expander != null) {
                            files = res.getStringArray(filesRes);
                            titles = res.getStringArray(titlesRes);
                            descriptions = res.getStringArray(descRes);
                            trackTypes = res.getStringArray(typesRes);

                            // These fields are not set by the expander's constructor, so they are
                            // copied from the loaded playlist to carry them into the expanded one.
                            expander.description = playList.description;
                            expander.artwork = playList.artwork;
                            expander.author = playList.author;
                            expander.version = playList.version;
                            parsedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (parsedPlaylist != null) {
                    // After success, AudioService is told, loadedPlaylist is replaced by the
                    // expanded playlist and broadcast, and only then does the optional save run.
                    // Its SAVED or ERROR_SAVING status then overwrites EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(parsedPlaylist);
                    // Send complete playlist
                    if (parsedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = parsedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, parsedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (savePlaylist) {
                        savePlaylist(parsedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks both the loaded playlist and the
                // filename extra.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel logic is in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
