/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports results as local broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving queries can see progress without a service
 * instance. A successful load or expand notifies AudioService and becomes the static
 * currentPlaylist, which later expand and save actions read. A cancel intent is intercepted in
 * onStartCommand on the main thread, flagging the loader and expander that the worker thread
 * checks once its work returns.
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

public class Audio590039_PlaylistManager extends IntentService
{
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
	 * mark the loader cancelled while the worker thread is inside open; volatile for that
	 * cross-thread handoff.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * Set by the expand action and cancelled from the main thread the same way as fileStore.
	 */
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so after a cancel every later load or expand
     * handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Latest status of this instance; setStatus keeps it in step with the copy saved under
     * STATUS_KEY, and error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so it outlives one service instance; replaced by each successful load or expand and
     * read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;

    // Actions
    private static final String actionPrefix = "com.SylaTia.Audio590039.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    
    // Extras to indicate which file or playlist etc to process
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent Actions
    private static final String BC_ACTION_PREFIX = "com.SylaTia.Audio590039.PlaylistManager.broadcast.";
    private static final String BC_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BC_ERROR = BC_ACTION_PREFIX + "ERROR";
    
    /**
     * Name of the shared preferences file holding the persisted status; package-visible, unlike
     * the other keys.
     */
    static final String stateFileKey = "com.SylaTia.Audio590039.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public static String getActionPrefix() {
		return actionPrefix;
	}

	public Audio590039_PlaylistManager() {
        super("Audio590039_PlaylistManager");
   }

    /**
     * Creates an intent that makes this service load a playlist file
     * without checking its age.
     *
     * @see IntentService
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio590039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero limit makes loadPlaylist skip its staleness check, because it only compares ages
        // when the limit is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. On cancel the status
     * is left as the caller set it (LOADING); a stop sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
    		final long maxAgeMillis) {
    	// Stored in the field before open so a concurrent cancel can reach this loader.
    	fileStore = new Playlist.PlaylistLoader();
    	if (fileStore == null) {
    		return null;
    	}
    	
    	Playlist p = null;
    	try {
    		// Taken before open, so the file age is measured from when the load began.
    		long now = System.currentTimeMillis();
    		fileStore.open(this, filename);
    		if (fileStore.isCancelled() || fileStore.hasFailed()) {
    			// Cancelled or stopped prematurely: leave status unchanged, unless it failed
    			if (fileStore.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		} else {
    			if (maxAgeMillis > 0) {
    				// Example: with the one-day default of 86,400,000 ms, a file stamped
    				// 90,000,000 ms before now is stale; a timestamp in the future gives a
    				// negative age and is also treated as stale.
    				long fileAge = now - fileStore.timestamp;
    				if (fileAge < 0 || fileAge > maxAgeMillis) {
    					// Consider stale - nothing to do
    					setStatus(PlaylistStatus.STALE);
    					return null;
    				}
    			}
    			// AudioService hears of the loaded playlist here, before onHandleIntent checks for
    			// a cancel and sends any broadcast.
    			p = fileStore.load(this);
    			setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(p);
    		}
    	} catch (FileNotFoundException e) {
    		// A missing file is reported as NOT_FOUND, separate from a read failure, and p stays
    		// null.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return p;
    }
    
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Reading preferences rather than the status field lets callers without a service instance
		// ask for the status; putStatus stores the constant's name, which valueOf turns back into
		// the constant.
		SharedPreferences sharedPreferences = context.getSharedPreferences(stateFileKey, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sharedPreferences.
						getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
    private void savePlaylist(Playlist p, String filename) {
		// Try to save the playlist
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(p);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path away from the error status below; an
				// IOException instead falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
	/**
	 * All status changes go through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent localIntent = new Intent();
        localIntent.setAction(BC_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(stateFileKey, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error
	 * @param filename associated with filename that caused the error
	 * @param playlistId associated with playlist that caused the error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent localIntent = new Intent();
        localIntent.setAction(BC_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share the BC_ERROR action, so receivers tell them apart by this status
        // name.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, as one expand request can
		// also end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a pending or running loader is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
	    		fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	// The expander is cancelled whatever the status.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
	}
    	
    	super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions queued by {@link IntentService}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded before the filename check so isLoading reports true as soon
            	// as the request is picked up.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An intent without the age extra gets a limit of 24*60*60*1000 = 86,400,000 ms,
            	// one day; createLoadIntent always sends 0 to turn the check off.
            	final long maxAgeMillis = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);// default max 1 day
            	if (filename == null || "".equals(filename)) {
            		// Nothing to load
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist p = loadPlaylist(filename, maxAgeMillis);
            			
            	// The cancel branch is taken even when p is not null, although loadPlaylist has
            	// already passed p to AudioService.
            	if (cancelled || fileStore != null && fileStore.isCancelled()
            			|| expander != null && expander.isCancelled()) {
            		// Cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	} else if (p != null) {
            		// Loaded OK, broadcast the result
            		broadcastPlaylistLoaded(p, filename);
            		return;
            	} else {
            		// Not loaded
            		broadcastPlaylistNotLoaded(filename);
            		return;
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
        		// playlist partway through.
        		final Playlist currentPlaylist = Audio590039_PlaylistManager.currentPlaylist;
        		if (currentPlaylist == null) {
        			// Nothing to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
            	final String playlistId = currentPlaylist.id;
            	String[] localFiles = null;
            	String[] titles = null;
            	String[] descriptions = null;
            	String[] trackTypes = null;
            	boolean saveAfterExpanding = false;
            	String filename = null;
            	
            	Playlist p = null;
            	
        		// What are we expanding?
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Example: a null filename passes the empty-string test, so saveAfterExpanding
                // follows the extra alone, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Decide whether to save the result
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        		if (cancelled) {
        			// already cancelled
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else {
            		// Do the expand
                	final Resources res = getResources();
                	if (res != null) {
	                	expander = new Playlist.PlaylistExpander(currentPlaylist.id,
	                			currentPlaylist.name);
	                	if (expander != null) {
	                		localFiles = res.getStringArray(filesResId);
	                		titles = res.getStringArray(titlesResId);
	                		descriptions = res.getStringArray(descriptionsResId);
	                		trackTypes = res.getStringArray(trackTypesResId);
	                		// The expander takes the current playlist's metadata, expand receives
	                		// the four string arrays read from the resource ids, and build
	                		// produces the resulting playlist.
	                		Playlist.PlaylistExpander retVal = expander;
	        		        retVal.name = currentPlaylist.name;
	        		        retVal.description = currentPlaylist.description;
	        		        retVal.category = currentPlaylist.category;
	        		        retVal.artwork = currentPlaylist.artwork;
	                		p = retVal.expand(localFiles, titles,
	                			descriptions, trackTypes).build();
	                	}
                	}
            	}
            	
            	// Checked after the work returns, so a cancel during expand discards p.
            	if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (p != null) {
            		// Expanded OK, broadcast the result
            		setStatus(PlaylistStatus.EXPANDED);
            		// broadcastPlaylistExpanded also makes p the current playlist, so a later save
            		// action writes the expanded one.
            		AudioService.onPlaylistExpanded(p);
            		// Broadcast the result
            		broadcastPlaylistExpanded(p);
            		
            		if (saveAfterExpanding) {
            			// A failed save here reports ERROR_SAVING but leaves the EXPANDED
            			// broadcast already sent.
            			savePlaylist(p, filename);
            		}
            	} else {
            		// Not expanded
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist the last load or expand left current; with none,
        		// savePlaylist reports ERROR_SAVING.
        		final Playlist p = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    private void broadcastPlaylistLoaded(final Playlist p, final String filename) {
    	if (p != null) {
	    	Intent localIntent = new Intent();
            localIntent.setAction(BC_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the current playlist before receivers hear of it.
            currentPlaylist = p;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(localIntent);
    	}
	}

    private void broadcastPlaylistExpanded(final Playlist p) {
    	if (p != null) {
	    	Intent localIntent = new Intent();
            localIntent.setAction(BC_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(localIntent);
    	}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
    	Intent localIntent = new Intent();
        localIntent.setAction(BC_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING, or LOADING after a loader cancel.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel takes effect while earlier work is still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the service to stop, after which onDestroy cancels whatever is
				// still pending; the cancel intent is still passed on to super.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
