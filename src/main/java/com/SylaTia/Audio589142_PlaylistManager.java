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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Status is persisted in SharedPreferences so other components can read it through getStatus.
 * Results and errors go out as local broadcasts.
 */
public class Audio589142_PlaylistManager extends IntentService {

    /** Intent action indicating a playlist should be loaded. */
    final private static String ACTION_LOAD = "com.SylaTia.Audio589142.PlaylistManager.action.LOAD";

    /** Intent action indicating a playlist should be expanded. */
    private final static String ACTION_EXPAND = "com.SylaTia.Audio589142.PlaylistManager.action.EXPAND";

    /** Intent action indicating the current playlist should be saved. */
    private final static String ACTION_SAVE = "com.SylaTia.Audio589142.PlaylistManager.action.SAVE";

    /** Intent action asking the service to cancel outstanding work. */
    private final static String ACTION_CANCEL = "com.SylaTia.Audio589142.PlaylistManager.action.CANCEL";

    /** The broadcast manager to use for broadcasting intents. */
    private LocalBroadcastManager        broadcastManager;

    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is set only in onStartCommand. Once true, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /** The most recent playlist loaded or expanded by this PlaylistManager service. */
    private static Playlist currentPlaylist;

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }


    /**
     * @param pl
     *            the playlist to set
     */
    static void setCurrentPlaylist (final Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * Default constructor for the playlist manager service.
     */
    public Audio589142_PlaylistManager () {
        super("Audio589142_PlaylistManager");
        return;
    }


    /**
     * Action and broadcast names start with this prefix, but extras keys use
     * com.SylaTia.PlaylistManager. instead.
     */
    public static String getPrefix () {
        return "com.SylaTia.Audio589142.PlaylistManager.";
    }


    private void saveStatus (final String pref, final PlaylistStatus status) {

        // getStatus reads this same preferences file name, so the two must match.
        final SharedPreferences pm = getSharedPreferences("com.SylaTia.Audio589142.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pm != null) {
            final SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() writes synchronously, so getStatus elsewhere sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }
    }


    /**
     * Get the status of the playlist manager as last stored in the preferences.
     *
     * @param ctxw
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus (final ContextWrapper ctxw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pm = ctxw.getSharedPreferences("com.SylaTia.Audio589142.PlaylistManager",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
        // constant.
        if (pm != null && pm.contains("STATUS"))
            status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * Determine whether a playlist is currently being expanded.
     *
     * @param ctxw
     * @return
     */
    static boolean isExpanding (final ContextWrapper ctxw) {
        final PlaylistStatus status = getStatus(ctxw);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Determine whether a playlist is currently being loaded (or more
     * specifically either loading or expanding).
     *
     * @param ctxw
     * @return
     */
    static boolean isLoading (final ContextWrapper ctxw) {
        final PlaylistStatus status = getStatus(ctxw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Determine whether a playlist is currently being saved (or more
     * specifically either saving or expanding).
     *
     * @param ctxw
     * @return
     */
    static boolean isSaving (final ContextWrapper ctxw) {
        final PlaylistStatus status = getStatus(ctxw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Static helper that creates an Intent for asking the PlaylistManager to
     * load the specified playlist.
     *
     * @param context
     *            The context to use when creating the Intent.
     * @param filename
     *            The identifier of the playlist that should be loaded.
     * @return The new Intent.
     */
    static Intent createLoadIntent (final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio589142_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a cached playlist of any age
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Load the playlist cached in the given file.
     *
     * @param filename
     *            The file the playlist is cached in.
     * @param maxFileAge
     *            The maximum age of the cached file in milliseconds, or 0 for
     *            no limit.
     * @return the loaded playlist, or null if it could not be loaded or is
     *         too old
     */
    private Playlist loadPlaylist (final String filename, final long maxFileAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before open, so file age is measured from when loading began.
                final long loadStartTime = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled open leaves status at LOADING, a failed one sets ERROR_LOADING;
                // both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Determine how long ago the playlist file was cached...
                    final long fileAge = loadStartTime - loader.timestamp;
                    // && binds tighter than ||. A negative age means a timestamp in the future and
                    // counts as stale. Example: a limit of 86400000 and a file cached 2 h ago
                    // (7200000) gives FRESH.
                    if (maxFileAge <= 0 || fileAge >= 0 && fileAge <= maxFileAge) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // A missing cache file yields NOT_FOUND without logging.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Save the playlist to the given cache file.
     *
     * @param pl
     * @param filename
     */
    private void savePlaylist (final Playlist pl, final String filename) {

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (pl != null && (filename != null && !"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a saving loader is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;

            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);

        return;
    }


    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void sendPlaylistSaved (final String filename) {

        final Intent intent = new Intent();
        intent.setAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);

        // broadcastManager is set only in onCreate, so the broadcast helpers rely on onCreate
        // having run.
        broadcastManager.sendBroadcast(intent);

        return;
    }


    private void sendError (final String filename, final String ptid) {

        final Intent intent = new Intent();
        intent.setAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        if (ptid != null)
            intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", ptid);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }


    @Override
    public void onDestroy () {
        // An in-progress save is never cancelled on destroy, but loads and expansions are.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
        return;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent (final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Status is persisted first, so getStatus reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxFileAgeMillisecs =
                        intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);

                    // Cancellation shows either through the flag from onStartCommand or through
                    // the loader or expander state. Both report CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers
                                // calling getCurrentPlaylist see it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Nope, it failed, so broadcast intent indicating the load failed...
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the most recently loaded playlist
                final Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    // These resource ids default to 0. Resources.getStringArray throws
                    // NotFoundException for id 0, so all four extras must be supplied.
                    final int filesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. In that case savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        final Resources r = getResources();

                        if (r != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {

                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(typesResId);

                                // The expanded playlist inherits these metadata fields from the
                                // source playlist.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.category = playlist.category;
                                expander.options = playlist.options;

                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send message to receivers
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // told.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Overwrite the cached copy with the expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here keeps onDestroy from cancelling this save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
        return;
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so a cancel reaches a job already running on the worker
        // thread. The intent still goes on to super and is later handled as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service also runs onDestroy's cancellation of any loader or expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
