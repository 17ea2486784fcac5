/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readers using only a Context. The static currentPlaylist carries a loaded playlist
 * into later expand and save requests; without one, expand ends in ERROR_EXPANDING and save in
 * ERROR_SAVING. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander, and the worker thread checks for this after each
 * step.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.SylaTia.Playlist.PlaylistExpander;
import com.SylaTia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610800263_ca6a899dc9_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name below, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.SylaTia.Audioplayer_1610800263_ca6a899dc9.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own namespace, separate from ACTION_PREFIX, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Read as a long; when the extra is absent the load handler uses one day, and a value of 0 or
     * less turns off the staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrored into shared preferences by setStatus; broadcastError and the not-loaded broadcast
     * send its name so receivers can tell which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
     * while the worker thread is using it.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.SylaTia.Audioplayer_1610800263_ca6a899dc9.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1610800263_ca6a899dc9_PlaylistManager() {
        super("Audioplayer_1610800263_ca6a899dc9_PlaylistManager");
    }

    /**
     * Puts a max age of 0L, so loadPlaylist skips the age check and a load started from this
     * intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1610800263_ca6a899dc9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * On cancel the status stays as the caller set it (LOADING); failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new loader is made on each call and stored in the field before open, so a cancel
        // arriving from the main thread reaches this loader.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request rather than from when the file was read.
                long startedLoading = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAge 86400000, a timestamp 2 hours before the start gives an age
                // of 7200000 and loading goes on; 25 hours gives STALE; a timestamp after the
                // start gives a negative age and is also STALE.
                if (maxAge > 0l) {
                    long age = startedLoading - loader.timestamp;
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // AudioService is told about the playlist here, before the caller stores it in
                // currentPlaylist and sends the loaded broadcast.
                playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String prefName, PlaylistStatus status) {
        final android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                // Stored as the enum constant name; readStatus turns it back with valueOf.
                prefEditor.putString(prefName, status.name());
                // commit writes synchronously, so a readStatus call that runs after setStatus
                // returns sees the new value.
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two checks below, this uses the last stored status rather than the service's live
     * state, so it can be called without the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status name; filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                // A missing or empty filename ends as ERROR_LOADING; the error broadcast then has
                // no filename extra when it was null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading because loadPlaylist returns null on
                    // cancel without changing the status; the expander left from an earlier expand
                    // request is checked as well.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so a failed load keeps
                                // the previous playlist for later expand or save requests.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the expansion works on one playlist even though the static
                // field is replaced further down.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // The sender must pass the four array resource ids; each is read with
                    // getStringArray and passed to the expander.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then turns it into
                    // ERROR_SAVING and an error broadcast.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The name, category, description and artwork are copied from the
                                // source, so the expanded playlist keeps the loaded playlist's
                                // metadata.
                                expander.name = sourcePlaylist.name;
                                expander.category = sourcePlaylist.category;
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from the main thread only
                    // marks the expander and does not stop this thread.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: status becomes EXPANDED, AudioService is notified, then
                        // currentPlaylist is replaced and the broadcast sent, and an optional save
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save
                            // request writes the expanded form.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is no id to send.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Written here so isSavingOrExpanding is true before savePlaylist checks its
                // input.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING without touching the loader
     * field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, so cancel and
            // onDestroy act on this save's loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after save returns without throwing; an IOException gives
                    // ERROR_SAVING and an error broadcast instead.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // cancel a save in progress; an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist shared between requests; it is null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
