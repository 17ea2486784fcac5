/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * setStatus, which keeps it in a field and in private SharedPreferences so other components can
 * poll it through readStatus and the is... helpers. The working playlist lives in the static
 * currentPlaylist: load and expand results are stored there as they are broadcast, and expand and
 * save read from it, so one of those must run first. Cancel intents are acted on in onStartCommand
 * on the main thread by flagging the running loader or expander, and the worker checks those flags
 * after its steps return.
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

public class Audio589601_PlaylistManager extends IntentService {

    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.SylaTia.Audio589601.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.SylaTia.Audio589601.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load and each save replaces it with a new loader.
     */
    private volatile com.SylaTia.Playlist.PlaylistLoader playlistStore;
    private volatile com.SylaTia.Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so once true it stays true
     * for every later load and expand this instance handles.
     */
    private volatile boolean cancelled;

    public Audio589601_PlaylistManager() {
        super("Audio589601_PlaylistManager");
    }

    /**
     * Builds the explicit intent that onHandleIntent treats as a load; because it passes 0 rather
     * than leaving the extra out, the file is loaded whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio589601_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled, but not while the status is SAVING, so a save in
        // progress is not cut short; a pending or running expander is cancelled regardless of
        // status.
        if(status!=PlaylistStatus.SAVING)
            if (playlistStore != null)
                if (playlistStore.isPending() || playlistStore.isRunning())
                    playlistStore.state = com.SylaTia.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander!=null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored; the stored
     * string must be a PlaylistStatus constant name, since valueOf throws on any other.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if(preferences!=null)
            if(preferences.contains(PLAYLIST_MANAGER_STATUS))
                s = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * EXPANDING counts for both this check and isSavingOrExpanding, so a caller testing either one
     * sees an expand in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file, or finds a stale file. The
     * cancel path sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new com.SylaTia.Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open so the age compares the file's stored timestamp
                // with the moment the load began.
                long current = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled())
                    if (!playlistStore.hasFailed()) {
                        long age = current - playlistStore.timestamp;
                        // Example with the one-day default of 86400000: a timestamp 25 hours old
                        // gives an age of 90000000, over the limit, so the result is STALE; a
                        // timestamp in the future gives a negative age and is STALE as well;
                        // maxAge 0 skips the whole check.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = playlistStore.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast, so it already holds it when receivers react.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist under filename and broadcasts SAVED; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            // SAVING is set before the loader exists, so an onDestroy that runs during the save
            // sees it and leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new com.SylaTia.Playlist.PlaylistLoader(playlist);
            if(playlistStore==null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even when
                    // loadPlaylist returned a playlist; otherwise a null result goes out as
                    // not-loaded, carrying whatever status loadPlaylist left.
                    if(cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(p==null) {
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        broadcastPlaylistLoaded(filename, p);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null, sourcePlaylist = Audio589601_PlaylistManager.currentPlaylist;
                String sourcePlaylistId = null;
                if(sourcePlaylist!=null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // A missing resource id extra reads as 0; all four ids must name string
                    // arrays, since getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true, and savePlaylist
                    // then rejects the null name with ERROR_SAVING; an empty filename or an absent
                    // flag gives false.
                    boolean saveAfterExpanding="".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? false : true;
                    // Only a cancel that arrived before this point stops the expand early; one
                    // that arrives during expand is caught by the isCancelled check after build.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander gets the source id and name here and the source
                            // description, category, author and version just below.
                            playlistExpander = new com.SylaTia.Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId),
                                        titles = r.getStringArray(titlesResId),
                                        descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(typesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand can arrive on the
                    // main thread while expand is still running.
                    if(playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast then makes the
                        // expanded one the current playlist before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // the result of an earlier load or expand.
                Playlist playlistToSave = Audio589601_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
     * made anywhere in the app after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that the worker thread is in the middle of. Setting the loader state and calling cancel
     * only raise flags, which loadPlaylist and onHandleIntent read after each step.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled=true;
                if(playlistStore!=null)
                    playlistStore.state = com.SylaTia.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander!=null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets this
     * playlist; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name so receivers can tell why nothing loaded, for example STALE,
     * NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, it sets currentPlaylist before sending, but it carries only
     * the playlist id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always sends and always includes the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = null;
            intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if(filename!=null)
                intent.putExtra(EXTRA_FILENAME, filename);
            if(playlistId!=null)
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(intent);
    }
}
