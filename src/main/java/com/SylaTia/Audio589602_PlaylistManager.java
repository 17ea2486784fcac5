/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding a
 * template playlist from string-array resources, and saving a playlist. onHandleIntent dispatches
 * on the intent action. It records each step's status in a volatile field and in private shared
 * preferences, so the static helpers can poll progress from any context. Results go out as local
 * broadcasts carrying the status name, file name or playlist id. The loaded or expanded playlist
 * is kept in a static field shared with callers. A cancel intent is acted on in onStartCommand on
 * the main thread, so it can flag a loader or expander that onHandleIntent is still running.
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
import com.SylaTia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// TODO Create an interface for these messages.
public class Audio589602_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names start with this prefix; PREFERENCES_NAME is the same text without
	 * the trailing dot.
	 */
	private static final String PREFIX = "com.SylaTia.Audio589602.PlaylistManager.";
	// Extras use a prefix without the "Audio589602" part.
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.";
	
	public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

	public static final String LOAD_ACTION = PREFIX + "action.LOAD";
	public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	public static final String SAVE_ACTION = PREFIX + "action.SAVE";
	public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
	
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String PREFERENCES_NAME = "com.SylaTia.Audio589602.PlaylistManager";
    /**
     * Removing the extra prefix leaves the bare preference key:
     * "com.SylaTia.PlaylistManager.extra.STATUS" becomes "STATUS".
     */
    public static final String STATUS_ENTRY_KEY = STATUS_EXTRA.replace(EXTRA_PREFIX + "extra.", "");

	/**
	 * Static, so it outlives one service instance; the load and expand broadcasts set it, and the
	 * EXPAND and SAVE actions read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and checked both before expanding and after loading.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio589602_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio589602_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it works without a running service; returns UNKNOWN when no
	 * entry has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS_ENTRY_KEY)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(
							STATUS_ENTRY_KEY, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Intent createLoadIntent(Context contextWrapper, String file) {
		Intent i = new Intent(LOAD_ACTION, null, contextWrapper,
				Audio589602_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, file);
        // A max age of 0 disables the staleness check.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) { 
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
	
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Opens the file first to read its timestamp, and reads the full playlist only if the loader
     * is neither cancelled nor failed and the data is not stale; returns null in every other case.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) { 
		Playlist p = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			// Stays null when the load was cancelled without an exception.
			PlaylistStatus status = null;
			try { 
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.open(this, file);
				// If cancelled in the middle of a load, discard the output and 
				// don't hand it to the service. 
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillisecs = currentTimeMilliSecs - loader.timestamp;
					// With the one-day default, a playlist saved two days ago has an age of
					// 172800000 ms, which exceeds 86400000, so it is STALE and nothing is read; a
					// timestamp in the future gives a negative age and is also STALE.
					if(maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) { 
						status = PlaylistStatus.STALE;
					} else { 
						p = loader.load(this);
						// FRESH is stored before AudioService is handed the playlist, so status
						// readers already see it as loaded.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// A successful read has already set FRESH. A cancelled load leaves the caller's
			// LOADING status in place.
			if (status != null) {
				setStatus(status);
			}
		}
		return p;
    }

    private void savePlaylist(Playlist p, String toFile) { 
		if(p == null || toFile == null || "".equals(toFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFile, null);
			return;
		}
		// Set here as well as by the SAVE action, so a save started after expanding also passes
		// through SAVING.
		setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces any earlier one; together with the SAVING
		// status this keeps onDestroy from cancelling the write.
		loader = new PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, toFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(toFile);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFile, null);
		}
    }

    /**
     * Keeps the in-memory copy, used by the broadcasts, and the persisted copy, used by
     * readStatus, in step.
     */
    private void setStatus(PlaylistStatus s) { 
		status = s;
		saveStatus(STATUS_ENTRY_KEY, s);
    }

    private void saveStatus(String key, PlaylistStatus status) { 
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
		// Runs on the main thread as soon as the intent arrives, rather than after queued work, so
		// the cancel reaches an operation already in progress; the intent is still queued
		// afterwards and ignored by onHandleIntent.
		if(intent != null && CANCEL_ACTION.equals(intent.getAction())) { 
			cancelled = true;
			if(loader != null) { 
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() { 
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() { 
		// A running save is left alone so that a partial write is not cut short; loads and
		// expansions are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) { 
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override 
    protected void onHandleIntent(Intent intent) { 
    	if (intent != null) {
    		String action = intent.getAction();
    		if (LOAD_ACTION.equals(action)) {
    			// LOADING is stored before validation, so an empty file name moves straight from
    			// LOADING to ERROR_LOADING.
    			setStatus(PlaylistStatus.LOADING);
    			final String fileName = intent.getStringExtra(FILENAME_EXTRA);
    			// The default applies only when the extra is absent; createLoadIntent passes 0,
    			// which turns the staleness check off.
    			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
    					// One day by default.
    					86400000L);
    			if (fileName == null || "".equals(fileName)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    				return;
    			}
    			Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
    			// Checked after the load returns, so a cancellation overrides whatever status
    			// loadPlaylist stored.
    			if (cancelled || (loader != null && loader.isCancelled()) ||
    					(expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(fileName, null);
    				return;
    			}
    			if (p != null) { 
    				broadcastPlaylistLoaded(p, fileName);
    			} else { 
    				broadcastPlaylistNotLoaded(fileName);
    			}
    		} else if (EXPAND_ACTION.equals(action)) { 
    			setStatus(PlaylistStatus.EXPANDING);
    			// Takes a snapshot of the static field so that a concurrent change cannot swap the
    			// template mid-expansion.
    			Playlist template = loadedPlaylist;
    			String templateId = null;
    			if (template == null) { 
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			templateId = template.id;
    			int templateFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
    			int templateTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
    			int templateDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
    			int templateTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
    			final String toFile = intent.getStringExtra(FILENAME_EXTRA);
    			// Saving also requires a non-empty target name; the flag defaults to false.
    			final boolean saveAfterExpanding = 
    					!"".equals(toFile) && 
    					intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
    			Playlist p = null;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, templateId);
    				return;
    			} else if (template != null) { 
    				Resources res = getResources();
    				if (res != null) {
    					// The expanded playlist keeps the template's id and name, and the metadata
    					// fields are copied onto it below.
    					expander = new PlaylistExpander(template.id, template.name);
    					if(expander != null) { 
    						String[] files = res.getStringArray(templateFilesResId);
    						String[] titles = res.getStringArray(templateTitlesResId);
    						String[] descriptions = res.getStringArray(templateDescriptionsResId);
    						String[] trackTypes = res.getStringArray(templateTypesResId);
    						expander.description = template.description;
    						expander.category = template.category;
    						expander.author = template.author;
    						expander.version = template.version;
    						p = 
    								expander.expand(files, titles, descriptions, trackTypes).
    								build(); 
    					}
    				}
    			}
    			// expand can be interrupted from onStartCommand; a cancelled result is discarded
    			// rather than broadcast.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, templateId);
    				return;
    			}
    			// Order matters here. AudioService receives the expanded playlist, then the broadcast
    			// replaces loadedPlaylist with the expanded playlist, and the save runs last,
    			// moving the status to SAVING and then SAVED.
    			if (p != null) { 
    				// EXPANDED is stored before AudioService and the receivers hear of the result.
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(p);
    				broadcastPlaylistExpanded(p);
    				if (saveAfterExpanding) {
    					savePlaylist(p, toFile);
    				}
    			} else { 
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, templateId);
    			}
    		} else if (SAVE_ACTION.equals(action)) { 
    			// If no playlist has been loaded, savePlaylist turns this into ERROR_SAVING and an
    			// error broadcast.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
    		} else if (CANCEL_ACTION.equals(action)) { 
    			// Cancellation is handled in onStartCommand().
    		}
    	}
    }

	private void broadcastPlaylistSaved(String toFile) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, toFile);
	    // LocalBroadcastManager delivers only to receivers registered in this process.
	    broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String toFile) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as stored at the time of the call, such as STALE or NOT_FOUND.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, toFile);
	    broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist p, String fileName) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that receivers calling getLoadedPlaylist get this playlist.
			loadedPlaylist = p;
			intent.putExtra(FILENAME_EXTRA, fileName);
			intent.putExtra(PLAYLIST_ID_EXTRA, p.id);
		    broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = p;
		intent.putExtra(PLAYLIST_ID_EXTRA, p.id);
	    broadcaster.sendBroadcast(intent);
	}

    /**
     * Receivers always get the status; the file name and template id are added only when known, so
     * an expand failure carries the id and a load failure carries the file name.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if(templatePlaylistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, templatePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
