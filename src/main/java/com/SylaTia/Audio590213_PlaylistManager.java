/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose names start with the action prefix.
 * Callers build intents (createLoadIntent for loads). Before EXPAND or SAVE they hand in a
 * playlist through the static lastPlaylist field with setLastPlaylist, and a successful load or
 * expand replaces that field. Every status change goes through setStatus, which writes both the
 * volatile field used in broadcasts and a shared preferences entry that the static readStatus and
 * is... methods read from any context. CANCEL intents are acted on in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker thread is busy.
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

/**
 * Playlist manager service.
 * Loads, expands or saves a playlist on its background thread and reports 
 * the result with local broadcasts.
 */
public class Audio590213_PlaylistManager extends IntentService {

    // Set in onCreate().
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader in use for the current open/load or save; volatile because onStartCommand and
     * onDestroy read it and set its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current EXPAND request, kept so that a CANCEL or onDestroy can call cancel()
     * on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    // The playlist object loaded from a file or after expanding.
    private static Playlist lastPlaylist;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so the status must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio590213_PlaylistManager() {
        // Name the Handler thread after the class.
        super("Audio590213_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent aimed at this service; its action is the prefix plus "action.LOAD",
     * which is the string onHandleIntent compares against.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, 
                context, Audio590213_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", 
                filename);
        // A max age of 0 turns off the age check when loading.
        intent.putExtra(
                "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open() ends cancelled or
     * failed. A failed open() sets ERROR_LOADING; after a cancelled one no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Each call makes a fresh loader and publishes it in playlistFile before the blocking
        // open(), so a CANCEL that arrives meanwhile can mark this loader cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            Playlist playlist = null;
            PlaylistStatus failStatus;
            try {
                // The time is read before open() blocks, so the age is measured from when the
                // request started rather than from when the file finished opening.
                long now = System.currentTimeMillis();
                // Will block.
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Only load the file if it is not older than the given 
                    // number of milliseconds. maxAgeMillisecs <= 0 means 
                    // the age is not checked.
                    long fileAge = now - playlistFile.timestamp;
                    // Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms ago,
                    // fileAge exceeds the limit and STALE is returned with no playlist; a
                    // timestamp later than now gives a negative age, which is also treated as
                    // stale.
                    if (maxAgeMillisecs > 0
                            && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // load() runs only after the age check passes, and AudioService is told about
                    // the playlist before the caller gets it back.
                    playlist = playlistFile.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return null;
    }
    
    // To publicly read the status of a PlaylistManager instance. This 
    // requires that setStatus be accompanied by a write to shared preferences.    
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN until some instance has written a status; after that it returns the last
        // value written, which stays in preferences across service instances until the next
        // setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.SylaTia.Audio590213.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
 
    /**
     * The playlist last loaded or expanded, kept in a static field so the 
     * calling activity can get a reference to it.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    // The three static "is..." methods tell whether that operation is being 
    // done right now, according to the status stored in shared preferences.
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING makes isLoading and isSaving return true, as well as isExpanding.
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and broadcast name in this service is formed by appending to this prefix.
     */
    public static String getActionPrefix() {
        return "com.SylaTia.Audio590213.PlaylistManager.";
    }
    
    /**
     * Sets the playlist that the EXPAND and SAVE actions work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every result path
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // On teardown a loader still pending or running is marked cancelled unless the status is
        // SAVING, so a save is left to finish; a pending or running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() 
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.SylaTia.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit defaults to 86400000 ms, which is 24 hours;
                // intents from createLoadIntent set 0 and skip the check.
                final long maxAge = intent.getLongExtra(
                        "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is made.
                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over the load result. A playlist that loaded and
                // was already passed to AudioService is still dropped, and lastPlaylist is left
                // unchanged, when the flag, the loader, or an expander left from an earlier EXPAND
                // in this instance reports cancelled.
                if (cancelled || ((playlistFile != null 
                            && playlistFile.isCancelled()) 
                        || (expander != null 
                            && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only on a successful, uncancelled load, so a
                        // later EXPAND or SAVE works on this playlist.
                        lastPlaylist = playlist;
                        i.putExtra(
                                "com.SylaTia.PlaylistManager.extra.FILENAME", 
                                filename);
                        i.putExtra(
                                "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", 
                                playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + 
                            "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", 
                            status.name());
                    i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", 
                            filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if 
                    ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND takes its input from lastPlaylist, so a LOAD or setLastPlaylist must come
                // first; if there is none, the request ends with ERROR_EXPANDING and an error
                // broadcast carrying neither a filename nor an id.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    // Get the extras.
                    int resourceFiles = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 
                            0);
                    int resourceTitles = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 
                            0);
                    int resourceDescriptions = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                            0);
                    int resourceTrackTypes = intent.getIntExtra(
                            "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                            0);
                    String filename = intent.getStringExtra(
                            "com.SylaTia.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else { 
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                false);
                    }
                    
                    // Call the expander to do the actual merging.
                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before expanding starts ends the request early, and the error
                    // broadcast reports the original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and name and copies its
                            // description, timestamps and order. expand() takes the files, titles,
                            // descriptions and track types arrays, and build() on the builder it
                            // returns yields the new playlist.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] items = resources.getStringArray(
                                        resourceFiles);
                                String[] titles = resources.getStringArray(
                                        resourceTitles);
                                String[] descriptions = resources.getStringArray(
                                        resourceDescriptions);
                                String[] trackTypesStr = 
                                        resources.getStringArray(
                                        resourceTrackTypes);
                                // Make a builder and plug these in.
                                this.expander.description = playlist.description;
                                this.expander.created = playlist.created;
                                this.expander.order = playlist.order;
                                this.expander.modified = playlist.modified;
                                Playlist.PlaylistExpander builder 
                                        = expander.expand(items, 
                                            titles, descriptions, trackTypesStr);
                                expandedPlaylist = builder.build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // expander.cancel() from the main thread can land during expand(); that case
                    // is reported as CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    // On success the status becomes EXPANDED, AudioService is notified,
                    // lastPlaylist becomes the expanded playlist and PLAYLIST_EXPANDED carries its
                    // id. Only after that does the optional save run, which moves the status on to
                    // SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + 
                                    "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            i.putExtra(
                                    "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", 
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever lastPlaylist holds; a null playlist or a missing or empty
                // filename extra gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(
                        "com.SylaTia.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect at once instead of waiting behind the request the worker thread is
            // handling. The CANCEL intent is still passed to super and queued, and onHandleIntent
            // does nothing with it.
            if ((getActionPrefix() + "action.CANCEL").equals(
                    intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = 
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() requests the stop only after the flag and the loader and expander
                // states are set.
                stopSelf();
            }
        } 
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Both a playlist and a non-empty filename are required; otherwise nothing is written and
        // the result is ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistFile; while the status is
            // SAVING, onDestroy leaves it running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // This is not a broadcast to receivables in the 
                    // manifest, just locals.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store the status in the field and also in the application's shared 
     * preferences, where readStatus() finds it.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, then preferences; writeStatus uses commit(), which writes
        // synchronously on the calling thread, so readStatus sees the new value once setStatus
        // returns.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", 
                filename);
        broadcastManager.sendBroadcast(i);
    }
    
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.SylaTia.Audio590213.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored as a string, and readStatus turns it back into a status
                // with valueOf.
                prefsEditor.putString(name, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Error broadcasts always carry the current status name, while the filename and playlist
        // id are added only when non-null, so receivers must allow for either to be absent.
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", 
                status.name());
        if (filename != null) {
            i.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", 
                filename);
        }
        if (playlistId != null) {
            i.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", 
                    playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
}
