/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a larger playlist from the last one plus string-array resources, and SAVE writes
 * the last playlist to a file. Every step records its progress with setStatus, which keeps the
 * status both in a field and in private SharedPreferences, so other classes can poll it through
 * readStatus and the is helpers. Outcomes go out as local broadcasts such as PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static lastPlaylist chains the steps: a LOAD (or
 * setLastPlaylist) must come first, because EXPAND reads it and replaces it and SAVE writes it.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags that the worker
 * checks after each step.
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
 * This intent service loads, expands or saves a Playlist
 */
public class Audio589546_PlaylistManager extends IntentService {
    /**
     * Actions are matched with equals in onHandleIntent and onStartCommand; an intent with any
     * other action is ignored.
     */
    private static final String ACTION_PREFIX = "com.SylaTia.Audio589546.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys are shared by request intents and by the broadcasts sent back, so receivers must
     * read them with these same strings.
     */
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The file where putStatus stores the status under key STATUS, so readStatus can see it
     * through any ContextWrapper even while this service is not running.
     */
    private static final String PREFS = "com.SylaTia.Audio589546.PlaylistManager";
    /**
     * Static, so it outlives each service instance: a successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Holds the status last written by setStatus, and broadcastError and PLAYLIST_NOT_LOADED send
     * its name. It is volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can reach the current loader and expander to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, so all broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the same text as ACTION_PREFIX, so receivers can build broadcast actions such as
     * prefix + "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.SylaTia.Audio589546.PlaylistManager.";
    }

    /**
     * The name given to super is used to name the worker thread.
     */
    public Audio589546_PlaylistManager() {
        super("Audio589546_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Get the playlist status... default = UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper reads the preferences again, so it reflects the latest setStatus made by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from setStatus(LOADING) at the start of LOAD until a later setStatus replaces it, for
     * example with FRESH or STALE.
     */
    static boolean isLoadingOrExpanding(ContextWrapper pw) {
        PlaylistStatus status = readStatus(pw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper pw) {
        PlaylistStatus status = readStatus(pw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Give direct access to the shared static playlist; setLastPlaylist lets a caller supply the
     * playlist that EXPAND or SAVE will use without a LOAD.
     */
    static Playlist getLastPlaylist() { return lastPlaylist; }
    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    /**
     * Builds an explicit intent for startService. Without the max-age extra, onHandleIntent would
     * default to 86400000 ms, which is 24 h.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio589546_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast method can
        // rely on this field.
        broadcastManager = LocalBroadcastManager.getInstance(Audio589546_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, since
        // savePlaylist uses the same playlistLoader field.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expander is cancelled too.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD ends in one of three ways: ERROR with CANCELLED_LOADING, PLAYLIST_NOT_LOADED
            // carrying whatever status loadPlaylist left (such as STALE or NOT_FOUND), or
            // PLAYLIST_LOADED with the playlist id.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default applies only when the extra is absent; createLoadIntent always
                // puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading finishes and takes priority even
                    // over a loaded playlist, so lastPlaylist stays unchanged. An expander left
                    // from an earlier cancelled EXPAND also counts here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loaderIntent = new Intent();
                        String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
                        loaderIntent.setAction(broadcastAction);
                        loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loaderIntent.putExtra(EXTRA_STATUS, status.name());
                        loaderIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loaderIntent);
                    } else if (playlist != null) {
                        Intent loaderIntent = new Intent();
                        String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
                        loaderIntent.setAction(broadcastAction);
                        loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared playlist that
                        // EXPAND and SAVE use.
                        lastPlaylist = playlist;
                        loaderIntent.putExtra(EXTRA_FILENAME, filename);
                        loaderIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaderIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND fails at once with ERROR_EXPANDING when no playlist has been loaded or
                // set.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist lastPlaylist = Audio589546_PlaylistManager.lastPlaylist;
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = lastPlaylist.id;
                Playlist expandedPlaylist = null;
                // Resource ids default to 0 when the extras are missing, and getStringArray(0)
                // then throws Resources.NotFoundException, which this method does not catch.
                int folders = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this point stops the expansion before any resource
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else if (lastPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                        if (expander != null) {
                            String[] expandedFolders = res.getStringArray(folders);
                            String[] expandedTitles = res.getStringArray(titles);
                            String[] expandedDescriptions = res.getStringArray(descriptions);
                            String[] expandedTrackTypes = res.getStringArray(types);
                            // These fields come from the source playlist before expand receives
                            // the four resource arrays and the result is built into a new
                            // Playlist.
                            expander.folder = lastPlaylist.folder;
                            expander.description = lastPlaylist.description;
                            expander.category = lastPlaylist.category;
                            expander.options = lastPlaylist.options;
                            expandedPlaylist = expander.expand(expandedFolders, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion never
                // replaces lastPlaylist, even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success the order is: status EXPANDED, AudioService notified,
                    // lastPlaylist replaced, PLAYLIST_EXPANDED broadcast, then the optional save,
                    // which sets SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expanderIntent = new Intent();
                        String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
                        expanderIntent.setAction(broadcastAction);
                        expanderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio589546_PlaylistManager.lastPlaylist = expandedPlaylist;
                        expanderIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expanderIntent);
                    }
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; when it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, compares its timestamp with maxAgeMillis, and loads it fully only when it is
     * fresh enough; otherwise it returns null. A cancelled open that has not also failed leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so age is measured from the request. With a max
            // age of 86400000 and timestamp 25 h earlier, age is 90000000, which exceeds the
            // max, so the file is STALE and null is returned.
            long now = System.currentTimeMillis();
            playlistLoader.open(Audio589546_PlaylistManager.this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // A max age of 0 accepts any age. A negative age, meaning timestamp is in the
                // future, counts as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // The local copy of the playlist is older than the allowed maximum age
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // load may still return null, but FRESH is set anyway, and AudioService
                    // receives the result even if onHandleIntent later reports cancellation.
                    result = playlistLoader.load(Audio589546_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Ends with PLAYLIST_SAVED on success, or with ERROR and ERROR_SAVING when the playlist or
     * filename is null or empty or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onDestroy see it, and its SAVING check keeps
            // this loader from being marked cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Audio589546_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together, so readStatus elsewhere matches the status
     * named in broadcasts.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before it returns, so a readStatus made after the following
                // broadcast sees the new value; all callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the filename, not a playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        savedIntent.setAction(broadcastAction);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Always carries the current status name, which shows which step failed (for example
     * CANCELLED_EXPANDING or ERROR_SAVING). LOAD and SAVE errors pass a filename, and EXPAND
     * errors pass a playlist id; each is added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        String broadcastAction = ACTION_PREFIX + "broadcast.ERROR";
        broadcastIntent.setAction(broadcastAction);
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
}
