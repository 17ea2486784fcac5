/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread;
 * each request starts from an action intent, and the result goes back out as a local broadcast.
 * Every step writes its status to a field and to private shared preferences, so the static helpers
 * can answer status queries from any context without the service instance. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE then read, so a load or
 * setSharedPlaylist must come first. AudioService is also handed each newly loaded or expanded
 * playlist directly. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service.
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

public class Audio589545_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names below start with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.SylaTia.Audio589545.PlaylistManager.";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * app process get them.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME, so a receiver can tell why the load produced no
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error broadcasts carry the status name that is current when they are sent, plus the filename
     * or the playlist id when one is known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Key under which the status name is stored in the PLAYLIST_PREF_NAME preferences.
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS when a load intent lacks this extra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These four ids must each name a string-array resource; the arrays are passed together to
     * PlaylistExpander.expand.
     */
    private static final String EXTRA_EXPAND_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_EXPAND_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_PREF_NAME = "com.SylaTia.Audio589545.PlaylistManager";

    /**
     * 86,400,000 ms is 24 hours, so with this default a playlist whose timestamp is 25 hours old
     * is STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * Static, so it outlives one run of the service; set after a successful load or expand, and
     * read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    /**
     * volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only in onStartCommand; from then on, the LOAD and EXPAND checks report cancellation for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request whose maximum age is 0L, so loadPlaylist skips the staleness check and
     * accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * loader reports cancellation without throwing, status is left as it was; a reported failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlist_filename, long max_plist_age) {
        // Kept in the field rather than a local, so a CANCEL handled on the main thread can reach
        // the loader during open or load.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (playlistStore != null) {
            try {
                // now is taken before open, so the time spent opening does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, playlist_filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The timestamp is read only after open has finished without cancellation or
                    // failure.
                    long plist_age = (now - playlistStore.timestamp);
                    // A non-positive maximum age accepts a playlist of any age
                    if (max_plist_age > 0) {
                        // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                        // now, the age exceeds the limit and the result is STALE; a timestamp
                        // later than now gives a negative age and is STALE as well.
                        if (plist_age < 0 || plist_age > max_plist_age) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    newPlaylist = playlistStore.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation and sends any broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without the running service;
     * the result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS_KEY)) {
                // The stored string is a name written by persistStatus, which valueOf maps back to
                // its enum constant.
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (status);
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    static void setSharedPlaylist(Playlist plist) {
        sharedPlaylist = plist;
    }

    /**
     * With no playlist or an empty filename, nothing is written and ERROR_SAVING is broadcast;
     * otherwise the status goes to SAVING and then to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlist_filename) {
        if (playlist == null || playlist_filename == null || "".equals(playlist_filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlist_filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field like a load's loader, but onDestroy leaves it alone while the status
        // is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, playlist_filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlist_filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlist_filename, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String playlist_filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so getStatus elsewhere sees the new value as soon as setStatus
     * returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling this; an id that is
     * null is left out of the intent.
     */
    private void broadcastError(String playlist_filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlist_filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return (sharedPlaylist);
    }

    /**
     * These three checks read the persisted status, so they reflect the last step that any run of
     * the service recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio589545_PlaylistManager() {
        super("Audio589545_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, while a pending or running load is marked cancelled;
     * an active expander is cancelled whatever the status.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each action sets its starting status first,
     * so the static checks see it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String plist_filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_plist_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails before any loader is created, and the error
                // broadcast then carries ERROR_LOADING.
                if (plist_filename == null || "".equals(plist_filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plist_filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(plist_filename, max_plist_age);
                // Cancellation overrides whatever status loadPlaylist set, FRESH included, and is
                // reported as CANCELLED_LOADING through the error broadcast.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(plist_filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, plist_filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getSharedPlaylist gets
                    // the new playlist.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, plist_filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the shared playlist, so a load or setSharedPlaylist must
                    // have supplied one; without it, the result is ERROR_EXPANDING.
                    Playlist playlist = sharedPlaylist;
                    Playlist updatedPlaylist = null;
                    String playlistID = null;
                    if (playlist != null) {
                        playlistID = playlist.id;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // A missing extra becomes 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException for it.
                    int files_res_id = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    final String plist_filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null filename passes this test, so the save flag is read and the later
                    // save fails with ERROR_SAVING; an empty filename keeps saving off.
                    if (!"".equals(plist_filename)) {
                        save_after_expanding = intent.getBooleanExtra(
                                EXTRA_EXPAND_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id and name here; description, artwork,
                                // author and created are copied from the source playlist before
                                // expanding.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(files_res_id);
                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] track_types = res.getStringArray(track_types_res_id);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.created = playlist.created;
                                    updatedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                            track_types).build();
                                }
                            }
                        }
                    }
                    // Checked after the build because onStartCommand can cancel the expander
                    // during expand or build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    // The order is: status EXPANDED, then AudioService, then the shared field and
                    // broadcast, then the optional save.
                    if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // sharedPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(updatedPlaylist);
                        if (updatedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = updatedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving afterwards moves the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, so the last persisted status is the save's.
                        if (save_after_expanding)
                            savePlaylist(updatedPlaylist, plist_filename);

                    } else {
                        // Reached when no playlist was built without a cancellation, for example
                        // when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;

                }
                // Saves whatever playlist is shared; if there is none, savePlaylist reports
                // ERROR_SAVING.
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else {
                    // The CANCEL intent still arrives here because onStartCommand passes it to
                    // super after flagging the cancellation.
                    if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind the
     * intent being handled; every intent, CANCEL included, is then passed to IntentService for
     * queuing.
     */
    public int onStartCommand(Intent cancelIntent, int flags, int startId) {
        if (cancelIntent != null) {
            if (ACTION_CANCEL.equals(cancelIntent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return (super.onStartCommand(cancelIntent, flags, startId));
    }

}
