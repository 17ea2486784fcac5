/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling LOAD, EXPAND,
 * SAVE and CANCEL intents. Results go out as local broadcasts. Each step of progress is stored in
 * the status field and also committed to shared preferences, so readStatus, isLoading, isExpanding
 * and isSaving can report it from any context. A successful LOAD or EXPAND stores its result in
 * the static loadedPlaylist, which later EXPAND and SAVE intents work on. A LOAD, or a call to
 * setLoadedPlaylist, must therefore come first, or those actions end in an error status. CANCEL is
 * acted on in onStartCommand on the main thread, through flags that the worker thread checks
 * between steps.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, handles, saves playlists.
 * This service is intended to be run on its own thread, as to not interfere
 * with any UI operations being performed.
 */

public class Audio589607_PlaylistManager extends IntentService {


    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread; setStatus keeps its persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader was created last, for loading or saving; the main thread may set its
     * state to CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the last expander created; onStartCommand and onDestroy cancel it from the main
     * thread, and the EXPAND branch checks isCancelled once expand returns.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; the LOAD branch checks it after loading and the EXPAND branch checks
     * it before starting; nothing shown here clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; written by successful LOAD and EXPAND and
     * by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;


    /**
     * Assigned in onCreate; every result is an in-process local broadcast, so receivers must
     * register with the same LocalBroadcastManager instance.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * The string names the worker thread on which onHandleIntent runs.
     */
    public Audio589607_PlaylistManager() { super("Audio589607_PlaylistManager"); }


    /**
     * Creates an intent that will cause the service to load the playlist from the file.
     *
     * @param context Context to use for creating the intent.
     * @param fileName Name of file from which to load the playlist.
     *
     * @return Intent for loading a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent loadIntent = new Intent("com.SylaTia.Audio589607.PlaylistManager.action.LOAD", null, context,
            Audio589607_PlaylistManager.class);
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check: loadPlaylist's maxCacheAgeInMilliSecs > 0
        // test fails, so an existing file loads as FRESH whatever its timestamp.
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }


    /**
     * Every failure uses this one action, so receivers read the STATUS extra to tell, for example,
     * CANCELLED_LOADING from ERROR_SAVING.
     */
    private void broadcastError(String playlistFileName, String playlistId) {

        //Create the error broadcast Intent with category and action

        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        //Add the current status to the Intent as an extra

        errorBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());

        //If the file name isn't null, add it to the Intent as an extra.

        if (playlistFileName != null) {
            errorBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", playlistFileName);
        }

        //If the playlist id string isn't null, add it to the Intent as an extra.

        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        //Send the error broadcast Intent

        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }


    /**
     * Called only after loader.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {

        //Create the playlist saved broadcast Intent with category and action

        Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction("com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        //Add the playlist file name as an extra

        playlistSavedBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
            playlistFileName);

        //Send the saved playlist broadcast Intent

        broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
    }


    /**
     * Returns null on cancel, loader failure, stale cache, missing file or IO error. The status
     * says which, except that a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxCacheAgeInMilliSecs) {

        Playlist loadedPlaylist = null;

        // Stored in the field before open so that a CANCEL arriving during open can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return loadedPlaylist;
        }

        try {

            boolean bCancelled;
            boolean bFailed;

            // The time is taken before open, so the cache age is measured from when this load
            // started.
            long currentTimeInMilliSecs = System.currentTimeMillis();
            loader.open(this, playlistFileName);
            bCancelled = loader.isCancelled();
            bFailed = loader.hasFailed();
            if (!bCancelled && !bFailed) {

                // Example: with a max age of 1000 and a timestamp 5000 ms old, the age is 5000 >
                // 1000, giving STALE; a timestamp in the future gives a negative age, which is
                // also treated as stale.
                long ageOfCacheInMilliSecs = (currentTimeInMilliSecs - loader.timestamp);
                if (maxCacheAgeInMilliSecs > 0 && (ageOfCacheInMilliSecs < 0 ||
                    ageOfCacheInMilliSecs > maxCacheAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    loadedPlaylist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);

                }
            } else if (bFailed) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }


    private void savePlaylist(Playlist playlist, String playlistFileName) {

        // A null playlist (for example when no LOAD has succeeded) or a missing name reports
        // ERROR_SAVING and leaves the loader field unchanged.
        if (null == playlist || null == playlistFileName || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means onDestroy sees this saving loader; while the status is
        // SAVING it leaves the loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        try {
            loader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }


    /**
     * All status changes go through here, so the field and the persisted value never differ after
     * a call returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        //Persist the status.

        saveStatus("STATUS", status);
    }


    private void saveStatus(String key, PlaylistStatus value) {

        // The preferences file name must match the one readStatus opens.
        SharedPreferences preferences = getSharedPreferences("com.SylaTia.Audio589607.PlaylistManager",
            Context.MODE_PRIVATE);
        if (null == preferences) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (null == editor) {
            return;
        }

        editor.putString(key, value.name());
        // commit blocks until the value is written; every caller of setStatus runs on the worker
        // thread, so the UI is not held up.
        editor.commit();
    }


    /**
     * Reads the playlist manager status from the persistent preferences storage.
     *
     * @param context Context to be used to read the persisted shared preferences.
     *
     * @return Playlist manager play status stored in persistent preferences storage.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when the preferences or the STATUS key are missing, for example before any
        // intent has been handled.
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
            "com.SylaTia.Audio589607.PlaylistManager", Context.MODE_PRIVATE);
        if (null == preferences) {
            return playlistManagerStatus;
        }
        if (!preferences.contains("STATUS")) {
            return playlistManagerStatus;
        }
        // valueOf throws IllegalArgumentException for a string that names no constant; saveStatus
        // stores name(), so its values read back cleanly.
        playlistManagerStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
        return playlistManagerStatus;
    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also counts EXPANDING as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also returns true while the status is EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast manager is
        // set before any result is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * Action and broadcast strings begin with this prefix; extra keys use the different
     * "com.SylaTia.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix() { return "com.SylaTia.Audio589607.PlaylistManager."; }


    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio589607_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }


    @Override
    public void onDestroy() {
        //Make loaders stop if we're being destroyed, except loader for saving which
        //shouldn't be interrupted.
        if ( (status != PlaylistStatus.SAVING) &&
             (null != loader &&
             (loader.isPending() || loader.isRunning()))) {

            // Setting the state directly makes loader.isCancelled true, which the LOAD branch
            // checks after loadPlaylist returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        //Make expanders that are expanding stop if we're being destroyed.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.SylaTia.Audio589607.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are checked, so isLoading reports true even while the
                // request is being validated.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(
                    "com.SylaTia.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxCacheAgeInMilliSecs = intent.getLongExtra(
                    "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist returnedPlaylist = loadPlaylist(playlistFileName, maxCacheAgeInMilliSecs);

                    // A cancel can come from the service flag, the loader state or the expander;
                    // any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && !(null != loader && loader.isCancelled()) &&
                        !(null != expander && expander.isCancelled())) {

                        if (null != returnedPlaylist) {
                            if (returnedPlaylist != null) {

                                Intent successBroadcastIntent = new Intent();
                                successBroadcastIntent.setAction(
                                    "com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = returnedPlaylist;
                                successBroadcastIntent.putExtra(
                                    "com.SylaTia.PlaylistManager.extra.FILENAME", playlistFileName);
                                successBroadcastIntent.putExtra(
                                    "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", returnedPlaylist.id);
                                broadcastManager.sendBroadcast(successBroadcastIntent);
                            }
                        }
                        else {
                            // The STATUS extra tells the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(
                                "com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS",
                                status.name());
                            notLoadedBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                                playlistFileName);

                            broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else {
                    // A null or empty file name skips loading entirely and reports ERROR_LOADING.
                    setStatus((PlaylistStatus.ERROR_LOADING));
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.SylaTia.Audio589607.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once here, so a setLoadedPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist existingPlaylist = loadedPlaylist;

                if (existingPlaylist != null) {

                    //In case an error occurs, so that there's a playlist id available to
                    //include in the error message.

                    String existingPlaylistId = existingPlaylist.id;

                    // Each missing resource-id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(
                        "com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra(
                        "com.SylaTia.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving; a null name with the flag set still gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                        intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {      //Before we start expanding, check
                        // if we've been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander is built only from id and name, so description,
                                // artwork, category and version are copied onto it below.
                                expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                    existingPlaylist.name);
                                if (expander != null) {
                                    // The four arrays go to expand in this order: file names,
                                    // titles, descriptions, track types.
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] trackTitles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = existingPlaylist.description;
                                    expander.artwork = existingPlaylist.artwork;
                                    expander.category = existingPlaylist.category;
                                    expander.version = existingPlaylist.version;

                                    expandedPlaylist = expander.expand(fileNames, trackTitles,
                                        descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expansion as well, because a CANCEL may arrive while expand is
                    // running.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers of PLAYLIST_EXPANDED, and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction(
                                "com.SylaTia.Audio589607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedBroadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedBroadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Uses the same file name; savePlaylist moves the status to SAVING,
                            // then to SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else {
                        // Reached when expansion produced no playlist, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.SylaTia.Audio589607.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loadedPlaylist; savePlaylist reports ERROR_SAVING if it is
                // null.
                savePlaylist(loadedPlaylist,
                    intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.SylaTia.Audio589607.PlaylistManager.action.CANCEL".equals(action)) {

                //Cancellation is handled in onStartCommand().

            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a CANCEL takes effect at once, even while
            // the worker thread is busy with another intent.
            if ("com.SylaTia.Audio589607.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader still pending or
                // running, unless it is saving.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the static playlist from the last successful LOAD or EXPAND, or from
     * setLoadedPlaylist; null if none has been set.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

}
