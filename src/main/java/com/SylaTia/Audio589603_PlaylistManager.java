/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. After construction, each status change
 * goes through setStatus, which also writes the status to private SharedPreferences. That lets the
 * static helpers getStatus, isLoading, isSaving and isExpanding answer from any Context. The
 * playlist itself travels through the static currentPlaylist field: a successful load or expand
 * replaces it before its broadcast is sent, and expand and save both start from it. Cancel
 * requests are caught in onStartCommand on the main thread and signal the loader and expander held
 * in volatile fields.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589603_PlaylistManager extends IntentService {
        
    /**
     * Shared start of every action and broadcast name; the extras use their own prefix, and
     * getActionPrefix exposes this one to other classes.
     */
    private static final String ACTION_PREFIX =
            "com.SylaTia.Audio589603.PlaylistManager.";
    
    // Actions handled by the service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcasts sent by the service    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for a failed or cancelled load, expand or save; receivers tell these apart by the
     * EXTRA_STATUS value it carries.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Extras used as service inputs or broadcast outputs
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager" +
            ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager" +
            ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia" +
            ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast-only extras
    // Status of playlist manager, or of playlist being loaded
    private static final String EXTRA_STATUS =
            "com.SylaTia.PlaylistManager.extra.STATUS";
    
    // Extras that specify which playlist was involved in a load, save or error event
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager" +
            ".extra.PLAYLIST_ID";
    
    /**
     * Name of the private preferences file holding the persisted status; the static status helpers
     * and saveStatus must use the same file and key.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.SylaTia.Audio589603" +
            ".PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    
    // The current playlist is shared through static accessors, not through Intent extras.
    private static Playlist currentPlaylist = null;
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy change its state from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand; nothing in this class clears it, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Builds an explicit ACTION_LOAD intent aimed at this service for the given file name.
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        
        Intent loaderIntent = new Intent(ACTION_LOAD, null, _context, Audio589603_PlaylistManager.class);
        
        // A maximum age of 0 accepts the stored playlist whatever its age
        loaderIntent.putExtra(EXTRA_FILENAME, _filename);
        loaderIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loaderIntent;
    }
    
    
    
    /**
     * Returns the playlist only when it is read as fresh. Otherwise it returns null and leaves the
     * status as STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled without throwing,
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(String _filename, long _maxAge) {
        
        // Stays null unless the stored timestamp passes the age check and load runs.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            
            try {
                // Taken before open, so the time spent reading the file does not add to the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                
                loader.open(this, _filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                
                // For example, a startTime of 10,000 and a timestamp of 4,000 give an age of 6,000
                // ms, which is fresh under a one-day maximum; a timestamp of 12,000 gives -2,000
                // and counts as stale.
                long ageMillis = startTime - loader.timestamp;
                
                // A maximum age of 0 or less accepts the stored playlist whatever its age.
                // Otherwise it is stale if its timestamp lies in the future or it is older
                // than the maximum age.
                
                if (_maxAge <= 0 || (ageMillis >= 0 && ageMillis <= _maxAge)) {
                    
                    // FRESH is set and AudioService is notified whatever load returns;
                    // onHandleIntent's later cancel and null checks decide which broadcast goes
                    // out.
                    loadedPlaylist = loader.load(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to become NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
        
    static PlaylistStatus getStatus(ContextWrapper _context) {
        
        // Returned when the preferences hold no status yet, for example before any instance has
        // called setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = _context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // within this class only saveStatus writes this key, using name().
            status = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_MANAGER_PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
        
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
            
    
    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on; the next
     * successful load or expand replaces it.
     */
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }
    

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist _playlistToSave, String _filename) {
        
        if (_playlistToSave != null && _filename != null && !"".equals(_filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(_playlistToSave);
            
            if (loader == null) {
                return;
            }
                
            try {
                loader.save(this, _filename);
                                    
                // SAVED is committed before the broadcast, so a receiver that calls getStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                
                // Send broadcast indicating that playlist was saved
                broadcastPlaylistSaved(_filename);
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Send broadcast indicating error with file or playlist
        broadcastError(_filename, null);
    }
    
    
    /**
     * Keeps the field and the stored copy in step; because commit writes synchronously, a
     * broadcast sent right after this call meets the new status in the preferences.
     */
    private void setStatus(PlaylistStatus _status) {
        
        status = _status;
        saveStatus(PLAYLIST_MANAGER_PREF_STATUS, status);
        
    }
    
    
    /**
     * Local broadcasts stay inside this app's process; the filename lets receivers match the event
     * to their own save request.
     */
    private void broadcastPlaylistSaved(String _filename) {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, _filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    private void saveStatus(String _name, PlaylistStatus _status) {
        
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        
        if (prefs != null) {
            
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
            
                // Stored as the enum's name so getStatus can rebuild it with valueOf.
                editor.putString(_name, _status.name());
                
                editor.commit();
                
            }
        }
    }
    
    
    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String _filename, String _playlistId) {
        
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Decided from the persisted status only, so it also reflects work started by another
     * instance.
     */
    static boolean isExpanding(ContextWrapper _context) {
        return getStatus(_context) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Counts EXPANDING as loading as well; CANCELLED_LOADING, FRESH and the error states return
     * false.
     */
    static boolean isLoading(ContextWrapper _context) {
        
        PlaylistStatus status = getStatus(_context);
        
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * EXPANDING counts here as well as SAVING; SAVED and ERROR_SAVING return false.
     */
    static boolean isSaving(ContextWrapper _context) {
        
        PlaylistStatus status = getStatus(_context);
        
        return status == PlaylistStatus.SAVING || status
                == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * The name given to super names the IntentService worker thread. The initial UNKNOWN is not
     * persisted, so getStatus keeps returning whatever an earlier instance stored until the first
     * setStatus.
     */
    public Audio589603_PlaylistManager() {
        super("Audio589603_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    
    /**
     * Runs on the main thread, possibly while onHandleIntent is still working; a loader or
     * expander that is neither running nor pending is left untouched.
     */
    @Override
    public void onDestroy() {
        
        // Never cancel a save
        if (status != PlaylistStatus.SAVING) {
            
            // Stop a load that is still in progress
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Stop an expansion that is still in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    
    /**
     * Runs on the IntentService worker thread, one queued intent at a time in arrival order, so a
     * load, an expand and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent _intent) {
        
        if (_intent != null) {
            
            String action = _intent.getAction();
                        
            if (ACTION_LOAD.equals(action)) {
                
                // Persisted before any work so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                                
                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; intents from createLoadIntent
                // always carry 0, which accepts any age.
                long maxAge = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist loadedPlaylist = null;
                
                // A null or empty filename is rejected without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                }
                else {
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                
                    // Send broadcast indicating that playlist wasn't loaded
                    broadcastError(filename, null);
                    return;
                }
                
                // Report a cancelled load
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    
                    // This check runs after loadPlaylist, so a cancel that arrives during the load
                    // overrides a FRESH result, even though AudioService may already have been
                    // told of the playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    // Send broadcast indicating that playlist loading was cancelled
                    broadcastError(filename, null);
                    return;
                }
                
                if (loadedPlaylist != null) {
                                        
                    if (loadedPlaylist != null) {
                                    
                        // Create Intent to broadcast the new playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Stored before sending, so a receiver that calls getCurrentPlaylist gets
                        // the new playlist; the broadcast itself carries only the filename and id.
                        currentPlaylist = loadedPlaylist;
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    
                    // Create Intent to broadcast errors or not-found playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local, so a later setCurrentPlaylist cannot change the playlist
                // partway through the expansion.
                Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;

                if (playlistToExpand == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    return;
                }

                // Kept apart from the result so the error broadcasts below can report the source
                // playlist's id.
                String playlistId = playlistToExpand.id;
                
                // Each id must name a string-array resource; an absent extra gives 0, for which
                // getStringArray throws Resources.NotFoundException.
                int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so save can be true and
                // savePlaylist then ends in ERROR_SAVING; an empty filename always gives false.
                boolean save = !"".equals(filename) && _intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Don't attempt to expand the playlist if the user cancelled the expansion
                if (cancelled) {
                    
                    // Because cancelled is never cleared, any cancel received earlier in this
                    // instance's life also skips this expansion.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Send broadcast indicating that playlist expanding was cancelled
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    
                    // Track data comes from string-array resources
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        
                        // The expander takes the source playlist's id and name, and the
                        // assignments below copy its remaining metadata.
                        expander = new Playlist.PlaylistExpander(playlistToExpand
                                .id, playlistToExpand.name);
                        
                    if (expander != null) {
                            
                        // Parse the track data from the resources into the playlist
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expander.category = playlistToExpand.category;
                        expander.artwork = playlistToExpand.artwork;
                        
                        // expand receives the four arrays together and build turns the result into
                        // the new playlist; playlist stays null if getResources returned null.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        
                    }
                    }
                }
                
                // Report a cancelled expansion
                if ((expander != null && expander.isCancelled())) {
                    
                    // Checked after expansion, so a cancel that arrives during expand or build
                    // wins over the result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Send broadcast indicating that playlist expanding was cancelled
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    
                    // EXPANDED is committed and AudioService informed before currentPlaylist is
                    // replaced and the broadcast sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                                    
                        // Create Intent to broadcast the new playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // From here on, a following ACTION_SAVE writes the expanded playlist
                        // rather than the source.
                        currentPlaylist = playlist;
                        
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // Save playlist, if the intent asks for it
                    if (save) {

                        // Runs after the expanded broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Send broadcast indicating that playlist expanding failed
                    broadcastError(null, playlistId);
                    return;
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                                
                Playlist playlistToSave = currentPlaylist;
                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlistToSave, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                                
                // Cancellation is handled in onStartCommand()
                
            }
        }
    }

    
    /**
     * Runs on the main thread before the intent is handed to super for queuing, so a cancel can
     * reach a load or expand that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            
            // Intent to cancel a load or expansion of the playlist
            cancelled = true;
            
            if (loader != null) {

                // Both the isCancelled check in loadPlaylist and the cancel check in
                // onHandleIntent read this state, which turns the outcome into CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
                        
            // stopSelf asks the service to stop; the cancel intent is still passed to super below,
            // and onHandleIntent does nothing with it.
            stopSelf();
            
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
