/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports results to
 * activities through local broadcasts while keeping each status in private SharedPreferences.
 * onHandleIntent takes each action intent, sets a status, then calls loadPlaylist, the expand
 * branch or savePlaylist, and ends with a PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED,
 * PLAYLIST_NOT_LOADED or ERROR broadcast. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and expand and save read it, so a load or setCurrentPlaylist must
 * happen before either. CANCEL intents are seen first in onStartCommand, which marks the loader
 * and expander fields that the worker thread is using. Static helpers read the saved status so
 * other components can query progress without a reference to the service.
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

public class Audio589634_PlaylistManager extends IntentService {


    // Current active playlist
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus also saves it to preferences so that readStatus still works after
     * this instance is gone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Kept as fields so that a cancel request can stop a running load, save or expand.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and before
     * an expand starts.
     */
    private volatile boolean cancelled;

    // Used for communicating success/failure of tasks to client Activities
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio589634_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio589634_PlaylistManager");
    }

    // Prefix used by the actions and broadcasts of this service
    public static String getActionPrefix() {
        // Every action and broadcast string is this prefix plus a suffix such as action.LOAD or
        // broadcast.ERROR, so receivers must register for the whole joined string.
        return "com.SylaTia.Audio589634.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent that sets the max age to 0, which turns off the staleness
     * check in loadPlaylist; an intent built without that extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio589634_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);

        // Pass a flag indicating we don't care how old a cached playlist is.
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Opens the file to read its timestamp, and loads the body only if that copy is young enough.
     * It returns null on cancellation, loader failure, staleness, a missing file or an
     * IOException, and records the reason in status. Example: with maxAge 86400000 and a timestamp
     * 90000000 ms old, the age is too high, so the result is STALE and null; a timestamp in the
     * future gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            // Load the playlist
            try {
                // Taken before open, so the age is measured from when the request started and not
                // from after the file was read.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                // If the loader was canceled, don't return a playlist!
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // Only accept using the cached playlist if the age fits within maxAgeMilliSecs
                    // Setting maxAgeMilliSecs to zero indicates we don't care what the age is.

                    final long ageMilliSecs = now - loader.timestamp;

                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears about the playlist before onHandleIntent makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fileNotFound) {

                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it; that order lets a missing file report NOT_FOUND rather than
                // ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Returns the status last saved by setStatus, or UNKNOWN if none has been saved. The
     * preferences name and the STATUS key must match storeStatus, and valueOf throws
     * IllegalArgumentException if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.SylaTia.Audio589634.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return savedStatus;
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE work on without going through a
     * load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * without writing anything. Otherwise the status moves to SAVING, then either to SAVED with a
     * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an ERROR broadcast when save throws
     * IOException.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {

        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Held in the shared loader field, so a CANCEL arriving during the save can mark it.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * broadcastError and the not-loaded broadcast both read status, so setStatus must run before
     * them to send the right reason.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(final String filename) {

        final Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously before it returns, so a readStatus call made right after this
     * sees the new value.
     */
    private void storeStatus(final String key, final PlaylistStatus newStatus) {

        final SharedPreferences pref = getSharedPreferences("com.SylaTia.Audio589634.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                edit.commit();
            }
        }

    }

    /**
     * Always carries the current status so receivers can tell what failed and why; filename and
     * playlist id are added only when they are not null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String newPlaylistId) {

        final Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        }
        if (newPlaylistId != null) {
            localIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }
        broadcaster.sendBroadcast(localIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the saved status, so they reflect the latest setStatus from any instance
     * of the service, including one that has already stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and IntentService calls onCreate
        // before it hands any intent to onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is torn down, a pending or running load is marked cancelled (unless the
     * status is SAVING), and a pending or running expand is cancelled.
     */
    @Override
    public void onDestroy() {

        // Don't cancel a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    // Handle a variety of playlist operations.
    // For example, client activities can load or expand the current playlist.
    // After load/expand, the activities can save the new playlist with a different name.
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // LOADING is saved before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request, including the error path.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");

            // Without this extra, a cached playlist older than 86400000 ms (one day) is rejected
            // as stale.
            final long maxAgeMilliSecs = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after loading because a cancel can arrive mid-load; any cancel signal gives
            // CANCELLED_LOADING and an ERROR broadcast, even if loadPlaylist returned a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {

                if (playlist != null) {

                    if (playlist != null) {
                        // Broadcast a message indicating the playlist has been loaded
                        final Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for later EXPAND and SAVE requests.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(localIntent);

                    }

                } else {
                    // Broadcast a message indicating an error occurred loading the playlist
                    final Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries the reason set in loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            // Expand the current playlist using the resource ids passed by the client

            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the parent stays the same for the whole expansion even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist parentPlaylist = currentPlaylist;

            if (parentPlaylist != null) {

                final String parentPlaylistId = parentPlaylist.id;

                // A missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve.
                final int filesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty; a null filename still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                final Playlist expandedPlaylist;


                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (parentPlaylist != null) {

                    // Expand the playlist from resources defined in the calling client
                    final Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {

                        expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist takes its source, description, folder and
                            // settings from the parent; only the four resource arrays give it new
                            // content.
                            expander.source = parentPlaylist.source;
                            expander.description = parentPlaylist.description;
                            expander.folder = parentPlaylist.folder;
                            expander.settings = parentPlaylist.settings;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }

                // If the expander was canceled, don't return an expanded playlist
                if (expander != null && expander.isCancelled()) {
                    // A cancelled expand reports the parent id, and currentPlaylist is left as the
                    // parent.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                } else {

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Set the current playlist to the expanded one and broadcast it
                            final Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the parent here means a later SAVE request writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);

                        }

                        // Saving comes after the EXPANDED broadcast, so clients get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save ERROR, and
                        // savePlaylist then overwrites the EXPANDED status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Broadcast a message indicating an error occurred expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }

                }
            } else {
                // There is no current playlist to expand, so the error carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            // Save the current playlist as a new file

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or set,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"));

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets
     * CANCEL act while an earlier intent is still being handled on the worker thread. The CANCEL
     * intent is still passed to super, reaches onHandleIntent later and does nothing there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {


        if (intent != null) {

            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                cancelled = true;

                // Mark a running load or save as cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels again anything still pending or
                // running.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
