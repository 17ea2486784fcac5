/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each job records its progress as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, so other components can
 * query it through readStatus and the is... helpers. A successful load or expansion replaces the
 * static currentPlaylist, which the expand and save actions later read. A cancel intent is caught
 * in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audioplayer_1582406337_820bc9302d_PlaylistManager extends IntentService {
	// actions that can be broadcast from this service:
	// broadcast that playlist is loaded
	private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	// broadcast that loading of playlist was not successful
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// broadcast that the playlist was expanded
	private static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	// broadcast that the playlist was saved to a file
	private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	// broadcast from this service in case of playlist error
	private static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";
	// extra to fill into broadcast intent containing file name
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	// extra to fill into broadcast intent containing playlist ID
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	// extra to fill into broadcast intent containing the status
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    // extra providing the maximum age in milliseconds
    // A loaded playlist older than the maximum age is treated as stale
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    //extra providing the resource id of the file entries of the new playlist tracks
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    //extra providing the resource id of the title entries of the new playlist tracks
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    //extra providing the resource id of the description entries of the new playlist tracks
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // extra providing the resource id of the track type entries of the new playlist tracks
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // extra which specifies that the expanded playlist shall be saved after its expansion.
    // The EXTRA_FILENAME extra determines the name of the file to save the playlist in.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // note these are not the actual actions, all of which will be prefixed with getPackagePrefix()
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_EXPAND = "action.EXPAND";
    /**
     * ACTION_CANCEL does its work in onStartCommand, so by the time the intent reaches
     * onHandleIntent there is nothing left to do.
     */
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * setStatus stores the status name under this key, and readStatus turns it back with
     * PlaylistStatus.valueOf, so the stored string must match an enum constant name.
     */
    private static final String KEY_STATUS = "STATUS";
	
    // holds the playlist that is held in memory across the whole application
	private static Playlist currentPlaylist;
	// current status of the playlist operations
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // for sending local broadcasts
    private LocalBroadcastManager broadcastManager;
    // set to true if service is requested to cancel operations
    private volatile boolean cancelled;
    // gets initialized for the loading or saving operation of a playlist
    private volatile Playlist.PlaylistLoader loader;
    // gets initialized for the expand operation of a playlist
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name passed to IntentService labels the worker thread that handles the queued intents
	 * one after another.
	 */
	public Audioplayer_1582406337_820bc9302d_PlaylistManager() {
		super("Audioplayer_1582406337_820bc9302d_PlaylistManager");
	}

    /**
     * The max age of 0 turns off the stale check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0. Load intents that leave the extra out get one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent(context, com.SylaTia.Audioplayer_1582406337_820bc9302d_PlaylistManager.class);
        serviceIntent.setAction(getPackagePrefix() + ACTION_LOAD);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }
    
    /**
     * The prefix ends in a dot so action suffixes can be appended directly. The preference file
     * name is this prefix with that last dot cut off.
     */
    public static String getPackagePrefix() {
    	return "com.SylaTia.Audioplayer_1582406337_820bc9302d.PlaylistManager.";
    }
    
    /**
     * Reads the status that setStatus last wrote, so it works from any context even when no
     * service instance exists, and returns UNKNOWN if nothing has been stored. valueOf throws
     * IllegalArgumentException for a stored name that is not an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The file name must match the one putStatus uses: "...PlaylistManager." becomes
    	// "...PlaylistManager".
    	SharedPreferences preferences = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length()-1), MODE_PRIVATE);
    	if ((preferences != null) && preferences.contains(KEY_STATUS))
    		status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;    	
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called. The field is
     * static, so it is shared by every caller in the process.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1582406337_820bc9302d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this manager, so they all rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The field feeds the status extra of the broadcasts, and the persisted copy feeds readStatus.
	 * Both must be updated before any broadcast that reports the outcome.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length()-1), MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(key, value.name());
        		// commit writes synchronously on the worker thread, so the status is stored before
        		// the broadcast that follows setStatus goes out.
        		editor.commit();
        	}
        }
	}

	@Override
	public void onDestroy() {
        // A loader used for saving is left alone while the status is SAVING. A pending or running
        // expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Each branch sets a starting status first and a final status before broadcasting, because
    	// the broadcasts carry status.name().
    	if (intent != null) {
        	final String action = intent.getAction();
            if ((getPackagePrefix() + ACTION_LOAD).equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default only applies when the extra is missing, since
                // createLoadIntent always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // carries no file name for null.
                if ((fileName == null) || ("".equals(fileName))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked after loading because a cancel intent can arrive while
                // loadPlaylist runs. In that case any playlist that was read is dropped and never
                // becomes current.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and that status travels
                // in the not-loaded broadcast. Only the loaded broadcast replaces currentPlaylist.
                if (newPlaylist != null)
                	broadcastPlaylistLoaded(newPlaylist, fileName);
                else broadcastPlaylistNotLoaded(fileName);
            } else if ((getPackagePrefix() + ACTION_EXPAND).equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static field is copied into a local so that a concurrent setCurrentPlaylist
            	// cannot swap the playlist during expansion.
            	Playlist current = currentPlaylist;
            	if (current == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String currentId = current.id;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag set and a file name that is not empty. A null name passes
            	// this test and is then turned away by savePlaylist with ERROR_SAVING.
            	boolean saveExpandedPlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, current.id);
            		expandedPlaylist = null;
            		return;
            	} else if (current != null) {
            		final Resources resources = getResources();
            		if (resources != null) {
            			// The expander takes the current playlist's id and name, then its index,
            			// shuffle, repeat and position, plus the four resource arrays, and build()
            			// yields the expanded playlist.
            			expander = new Playlist.PlaylistExpander(current.id, current.name);
            			if (expander != null) {
		            		final String[] files = resources.getStringArray(filesResId);
		            		final String[] titles = resources.getStringArray(titlesResId);
		            		final String[] descriptions = resources.getStringArray(descriptionsResId);
		            		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		expander.currentIndex = current.currentIndex;
		            		expander.shuffleMode = current.shuffleMode;
		            		expander.repeatMode = current.repeatMode;
		            		expander.position = current.position;
		            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            			} else expandedPlaylist = null;
            		} else expandedPlaylist = null;
            	} else expandedPlaylist = null;
            	// Cancellation is tested first, so a cancelled expansion reports
            	// CANCELLED_EXPANDING even when build returned a playlist.
            	if ((expander != null) && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentId);
            	} else if (expandedPlaylist != null) {
            		// The order is status EXPANDED, then AudioService, then the broadcast that
            		// makes the result current, then an optional save. The save moves the status
            		// on to SAVING and then to SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
                	broadcastPlaylistExpanded(expandedPlaylist);
                	if (saveExpandedPlaylist)
                		savePlaylist(expandedPlaylist, fileName);
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, currentId);
            	}
            } else if ((getPackagePrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current when the intent is handled. If there is
                // none, savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            } else if ((getPackagePrefix() + ACTION_CANCEL).equals(action)) {
                // cancelling is handled in onStartCommand
            }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // now inside onHandleIntent instead of waiting behind it.
        if ((intent != null) && (getPackagePrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued afterwards, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file to read its timestamp, and fully loads it only when it is fresh enough. Only
     * this path sets FRESH and tells AudioService about the new playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	long startTimeMillisecs = System.currentTimeMillis();
                loader.open(this, fileName);
                // If the loader was cancelled, the status stays LOADING here and onHandleIntent
                // replaces it with CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// playlist can be loaded, check age first
                	long ageMillisecs = startTimeMillisecs - loader.timestamp;
                	// Example: with a max age of 86400000 (one day) and a file stamped two days
                	// before startTimeMillisecs, the age is 172800000, so the status is STALE and
                	// null is returned. A timestamp later than the start gives a negative age and
                	// is stale too.
                	if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                		setStatus(PlaylistStatus.STALE);
                		newPlaylist = null;
                	} else {
                        newPlaylist = loader.load(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(newPlaylist);
                	}
                } else if (!loader.isCancelled())
                	setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass.
                // That way a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
    	if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        	return;
    	}
		setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, and onDestroy checks for the SAVING status to
        // decide whether to cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
        		loader.save(this, fileName);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(fileName);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(fileName, null);
        	}
        }
    }
    
    /**
     * The playlist is made current before sending, so receivers that call getCurrentPlaylist see
     * the new one.
     */
    private void broadcastPlaylistLoaded(Playlist newPlaylist, String fileName) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(newPlaylist);
        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, so receivers can tell a stale file from a
        // missing or unreadable one.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    /**
     * The file name and playlist id extras are added only when they are not null. The status extra
     * is always present.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
}
