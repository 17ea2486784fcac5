/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and also stores it in SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it from elsewhere without a service
 * instance. A successful LOAD or EXPAND stores its playlist in the static currentPlaylist, and
 * EXPAND and SAVE read it from there, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught in onStartCommand on the calling thread, where it flags the loader and expander that the
 * worker checks once its step returns.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a separate handler thread.
 */
public class Audio589624_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service; written on LOAD or EXPAND success and by
     * setCurrentPlaylist, read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on another thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    /**
     * broadcastError copies this into its STATUS extra, so each error path calls setStatus before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand and never reset, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio589624_PlaylistManager() {
        super("Audio589624_PlaylistManager");
    }

    /**
     * The action must match the LOAD test in onHandleIntent; a max age of 0 makes loadPlaylist
     * skip the freshness check, so the file loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.SylaTia.Audio589624.PlaylistManager.action.LOAD", null, context,
                Audio589624_PlaylistManager.class);
        result.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null for a stale, missing or unreadable file, and also when the loader is cancelled
     * or reports an error. A cancel leaves the status as LOADING; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // request and not after opening the file.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less accepts any age; otherwise, for example, with a maxAge
                    // of 86400000 and a timestamp two hours old, age is 7200000 and the file
                    // loads, while a timestamp later than now gives a negative age and counts as
                    // STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent has checked for a cancel or
                        // replaced currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
        }
        return result;
    }

    /**
     * Static so other components can read the status without binding; a missing key yields
     * UNKNOWN, and the stored text round-trips through name() and valueOf because storeStatus
     * writes only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.SylaTia.Audio589624.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.SylaTia.Audio589624.PlaylistManager.";
    }

    /**
     * Lets a caller set the playlist that a later EXPAND or SAVE acts on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Any failure (null playlist, null or empty filename, or an IOException while writing) falls
     * through to ERROR_SAVING and an error broadcast; only a completed save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // sanity checks
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so onDestroy sees this loader, and the SAVING
            // status stops onDestroy from cancelling it.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is stored before the caller broadcasts, so a receiver that calls readStatus on a
     * broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        // Uses the same "STATUS" key that readStatus reads.
        storeStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored value is current once
     * setStatus returns.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.SylaTia.Audio589624.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, not a parameter, so it reflects the last setStatus
        // call.
        i.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
        // Null filename or ID values are left out of the intent rather than added as null extras.
        if (filename != null)
            i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            i.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = readStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // helpers report true.
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // leave a save in progress alone; otherwise cancel the loader if it is still active
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a running or pending loader is marked CANCELLED; a finished one is left as it
            // is.
            if (loader.isRunning() || loader.isPending())
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel expander, if active
        if (builder != null) {
            if (builder.isRunning() || builder.isPending())
                builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SylaTia.Audio589624.PlaylistManager.action.LOAD".equals(action)) {
                // load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.SylaTia.PlaylistManager.extra.FILENAME");
                // one day
                long maxAge = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the result checks, so a playlist read before
                    // the cancel arrived is dropped and never becomes current; an expander left
                    // cancelled by an earlier EXPAND in this instance also counts.
                    if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ("com.SylaTia.Audio589624.PlaylistManager.action.EXPAND".equals(action)) {
                // expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                String playlistID = null;
                Resources res;
                Playlist playlist = null;
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlistIn = currentPlaylist;
                boolean save = false;
                if (playlistIn != null) {
                    playlistID = playlistIn.id;
                    // Each resource ID falls back to 0 when the intent does not carry it.
                    int filesResID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this test ("".equals(null) is false) and then ends in
                    // savePlaylist as ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // Read once so the check after expansion uses the same value, even if a cancel
                    // arrives while expand runs.
                    boolean cancelledEarly = cancelRequested;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                    }
                    else if (playlistIn != null && (res = getResources()) != null) {
                        builder = new PlaylistExpander(playlistIn.id, playlistIn.name);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            // Copies the playback state so the expanded playlist resumes at the
                            // same track, modes and position as the input.
                            builder.currentIndex = playlistIn.currentIndex;
                            builder.repeatMode = playlistIn.repeatMode;
                            builder.shuffleMode = playlistIn.shuffleMode;
                            builder.position = playlistIn.position;
                            playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Exactly one outcome is reported: an early cancel, a cancel during expansion,
                    // success, or ERROR_EXPANDING when no playlist was built.
                    if (cancelledEarly) {
                        // already reported as CANCELLED_EXPANDING above
                    }
                    else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist is replaced only
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistID = playlist.id;
                                i.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistID);
                                broadcastManager.sendBroadcast(i);
                            }
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and SAVED or ERROR_SAVING, using the filename from this
                            // intent.
                            if (save)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else {
                    // Reached when no current playlist exists; the error broadcast carries neither
                    // a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.SylaTia.Audio589624.PlaylistManager.action.SAVE".equals(action)) {
                // save the playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.SylaTia.Audio589624.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the calling thread before the intent is queued, so the flags change
        // while the worker may still be busy with an earlier request.
        if (intent != null
                && "com.SylaTia.Audio589624.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // CANCEL is still passed on to super, so it also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
