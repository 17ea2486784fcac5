/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences,
 * and each outcome is reported through in-process local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, drops it as STALE when it is older than the requested maximum age, and
 * otherwise hands it to AudioService and keeps it in the static lastPlaylist. Expand builds a new
 * playlist from lastPlaylist plus string-array resources through Playlist.PlaylistExpander and can
 * then save it; save writes lastPlaylist. A CANCEL intent is acted on in onStartCommand on the
 * main thread, so it reaches the loader or expander already running instead of waiting in the
 * queue.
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

public class Audio589613_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; a successful load or expand sets it, and
     * EXPAND and SAVE both start from it.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later load or expand handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it to tell receivers the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
     * every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio589613_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio589613_PlaylistManager");
    }

    // load/expand playlist related actions
    private static final String ACTION_LOAD = "com.SylaTia.Audio589613.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.SylaTia.Audio589613.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.SylaTia.Audio589613.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.SylaTia.Audio589613.PlaylistManager.action.CANCEL";

    private static final String PREFERENCES_NAME = "com.SylaTia.Audio589613.PlaylistManager";

    /**
     * Action and broadcast names start with this prefix, but the EXTRA_ keys below use a shorter
     * one and do not.
     */
    public static String getPrefix() {
        return "com.SylaTia.Audio589613.PlaylistManager.";
    }

    // load/expand playlist related broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.SylaTia.Audio589613.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The only key written to the PREFERENCES_NAME file.
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent result = new Intent(
                Audio589613_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio589613_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillisecs > 0. Without this extra, onHandleIntent falls back to 86400000 ms, which
        // is one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while a save is in progress, so the write is not marked
        // cancelled; the expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Stores the enum name; commit writes synchronously, so a readStatus call from another
     * component right afterwards sees the new value.
     */
    private void putStatus(String key,
                           PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) &&
                (sharedPreferences.contains(STATUS_KEY))) {
            String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusString);
        }

        return savedStatus;
    }

    /**
     * Every status change in this class goes through here, so the field and the persisted value
     * stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns a playlist only for a fresh load; a stale, missing, failed or cancelled load returns
     * null, with the reason left in status. Example: maxAgeMillisecs 86400000 and a timestamp
     * 90000000 ms before now give age 90000000 > 86400000, so the result is STALE and null.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a cancel from onStartCommand only reaches the current
        // one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled open sets no status here and returns null, leaving the status at
                // LOADING; a failed one sets ERROR_LOADING.
                if ((!loader.isCancelled()) &&
                        (!loader.hasFailed())) {
                    final long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale; with maxAgeMillisecs 0 this check is skipped and the file always
                    // loads.
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) ||
                                    (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, but lastPlaylist is only set later in
                        // onHandleIntent, and only if no cancel came in meanwhile.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING plus an
     * error broadcast, as does an IOException; success returns early to skip that path.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if ((playlist != null) &&
                (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field during the save; onDestroy skips cancelling it because status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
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

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so every caller sets the status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component even
     * when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);

        return (savedStatus == PlaylistStatus.LOADING) ||
                (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);

        return (savedStatus == PlaylistStatus.SAVING) ||
                (savedStatus == PlaylistStatus.EXPANDING);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect on the work
     * already under way. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        boolean cancel = false;

        if (intent != null) {
            final String action = intent.getAction();
            cancel = ACTION_CANCEL.equals(action);
        }

        if (cancel) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so readers see LOADING
                // until a bad request turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) &&
                        (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can come from the flag, the loader or the expander. If it lands
                    // after loadPlaylist returned a playlist, AudioService has already been told,
                    // but lastPlaylist stays unchanged and the status becomes CANCELLED_LOADING.
                    if ((!cancelled) &&
                            ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the only place a load updates lastPlaylist, so later EXPAND
                            // and SAVE intents work from this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why loading gave no playlist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so a setLastPlaylist call during expansion does not change
                // the source or its id.
                final Playlist initialPlaylist = lastPlaylist;

                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String initialPlaylistId = initialPlaylist.id;
                boolean saveAfterExpanding = false;

                // Each id is 0 when the extra is absent, and 0 is not a valid resource id.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // after the expansion has succeeded.
                if ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs; the id and name come from the source playlist, so the
                        // expanded playlist keeps its id.
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Settings, description, category and extras are taken over from the
                            // source playlist, not rebuilt from the resources.
                            expander.settings = initialPlaylist.settings;
                            expander.description = initialPlaylist.description;
                            expander.category = initialPlaylist.category;
                            expander.extras = initialPlaylist.extras;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins even if expand still produced a playlist.
                if ((expander != null) &&
                        (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast, and lastPlaylist is replaced, so
                    // a later SAVE writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast and moves the status on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if lastPlaylist is null it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }
}
