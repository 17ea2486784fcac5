/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a status name in private
 * SharedPreferences, which other components poll through readStatus and the is* helpers. Cancel
 * intents are handled in onStartCommand on the main thread, so they reach the loader or expander
 * that is running now rather than waiting in the queue. onHandleIntent checks cancelRequested and
 * both jobs after the work returns. Loaded or expanded playlists become the static
 * currentPlaylist, which later EXPAND and SAVE requests read.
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

public class Audioplayer_1589330037_f756634cf5_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that writeStatus writes and readStatus reads, so the service
	 * and its pollers share one status value.
	 */
	public static final String PREFERENCES_NAME = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager";
	public static final String ACTION_LOAD = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    public static final String ACTION_CANCEL = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager.action.CANCEL";
    private static final String BCAST_PREFIX = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager.broadcast.";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    public static final String ACTION_EXPAND = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day. A load intent without EXTRA_MAX_AGE_MILLISECS gets
     * this limit.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
    public static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PREF_STATUS = "STATUS";
    public static final String ACTION_SAVE = "com.SylaTia." + "Audioplayer_1589330037_f756634cf5" + ".PlaylistManager.action.SAVE";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it is
	 * volatile. Nothing in this class clears it, so it stays set for this service instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;
	/**
	 * Last value given to setStatus. broadcastError and broadcastPlaylistNotLoaded copy its name
	 * into EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current jobs are held in fields so that onStartCommand and onDestroy can cancel them
	 * from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this instance, so it must be set before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled only when no save is in progress, which lets a
		// save finish. The expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
    
	public Audioplayer_1589330037_f756634cf5_PlaylistManager()
	{
        super("Audioplayer_1589330037_f756634cf5_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because onHandleIntent would
			// see it only after the current job ends. The intent still goes to super and reaches
			// the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. An extra of 0
                // turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancellation wins over any result. Even a playlist that loaded is dropped, and
                // CANCELLED_LOADING is reported as an error.
                if (cancelRequested ||
                	(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;                	
                }
                // A null playlist means loadPlaylist already set NOT_FOUND, STALE or
                // ERROR_LOADING, and that status rides along in the broadcast.
                if (playlist != null) broadcastPlaylistLoaded(playlist, filename);
                else broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist that an earlier LOAD, EXPAND or
            	// setCurrentPlaylist call left in the static field.
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = currentPlaylist.id;
            	// The four resource IDs default to 0, which names no resource, so callers must
            	// supply all four.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag to be true and a non-empty filename. A null filename
            	// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if (cancelRequested)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	} else if (currentPlaylist != null)
            	{
            		final Resources resources = getResources();
                	if (resources != null)
                	{
                		// The expander is stored in the field before expand runs, so a cancel
                		// arriving mid-expansion can reach it.
                		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                		if (expander != null)
                		{
		                	final String[] files = resources.getStringArray(filesResId);
		                	final String[] titles = resources.getStringArray(titlesResId);
		                	final String[] descriptions = resources.getStringArray(descriptionsResId);
		                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                	// These fields are copied from the current playlist so the expanded
		                	// playlist keeps its description, version, author and creation time.
		                	expander.description = currentPlaylist.description;
		                	expander.version = currentPlaylist.version;
		                	expander.author = currentPlaylist.author;
		                	expander.created = currentPlaylist.created;
		                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                		}
                	}
            	}
            	// Cancellation is checked after expand returns, and any result it produced is
            	// dropped.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;            		
            	}
            	if (expandedPlaylist != null)
            	{
            		// The order is: status EXPANDED, notify AudioService, broadcast (which also
            		// replaces currentPlaylist), then the optional save. When the save runs, the
            		// stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) broadcastPlaylistExpanded(expandedPlaylist);
            		if (saveAfterExpanding)
            			savePlaylist(expandedPlaylist, outputFilename);
            	} else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action))
            {
            	// Saves the current playlist. A null playlist or a missing filename produces
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, outputFilename);
            } else if (ACTION_CANCEL.equals(action)) // handled in onStartCommand
            {
            }
        }
    }

	/**
	 * Wraps the playlist in a loader and writes it out. The status stays SAVING while it works,
	 * and onDestroy reads that to leave the loader running.
	 */
	private void savePlaylist(Playlist currentPlaylist, String outputFilename)
	{
		if (currentPlaylist == null || outputFilename == null || "".equals(outputFilename))
		{
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outputFilename, null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(currentPlaylist);
    	if (loader == null)
    		return;
    	try
    	{
			loader.save(this, outputFilename);
        	setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(outputFilename);
		} catch (IOException e)
		{
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outputFilename, null);
		}
	}

	/**
	 * Returns null on cancellation, open failure, staleness, a missing file or an IO error. The
	 * status it sets tells these apart, except for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader == null)
    		return playlist;
    	try
    	{
    		// The clock is read before open, so age is measured from the time of the request.
    		final long currentTimeMillis = System.currentTimeMillis();
    		// open must come first, because isCancelled, hasFailed and timestamp are read only
    		// after it.
    		loader.open(this, filename);
    		// On cancellation the status stays LOADING here, and onHandleIntent decides what to broadcast.
    		if (loader.isCancelled())
    			return playlist;
    		if (loader.hasFailed())
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
    		}
    		final long ageMillis = currentTimeMillis - loader.timestamp;
    		// A timestamp in the future counts as stale too. Example: with the one-day limit, a
    		// file stamped 90,000,000 ms ago gives 90,000,000 > 86,400,000, so STALE. A limit of 0
    		// skips the check.
    		if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs))
    		{
    			setStatus(PlaylistStatus.STALE);
    			return playlist;    			
    		}
    		playlist = loader.load(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService is told only after a successful load.
	    	AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e)
		{
	    	// This catch must come before IOException, since FileNotFoundException is a subclass
	    	// of it.
	    	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)
		{
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
	}

	/**
	 * Updates the field and the preferences together. commit writes synchronously, so the stored
	 * status is in place before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status)
    {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored as the enum name, which readStatus turns back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Every error broadcast carries the current status. The filename and playlist ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
    {
    	final Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
    	if (playlist == null)
    		return;
    	final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Besides broadcasting, this makes the loaded playlist the one that later EXPAND and SAVE
        // requests use.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
    	final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
    	if (playlist == null)
    		return;
    	final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one, so a later SAVE writes the expanded
        // version.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Returns PREFERENCES_NAME followed by a dot. The status file itself is opened under
     * PREFERENCES_NAME without the dot.
     */
    public static String getPreferencesName()
    {
    	return PREFERENCES_NAME + ".";
    }
    
	/**
	 * Static, so any ContextWrapper can poll the service state without binding. It gives UNKNOWN
	 * when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus statusFromPref = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
        	statusFromPref = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return statusFromPref;
	}
	
	/**
	 * Each of these helpers reads the persisted status fresh on every call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static, so it outlives the service instance and is shared with callers of setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1589330037_f756634cf5_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets a max age of 0, which skips the age check, so a saved file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{	
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589330037_f756634cf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
}
