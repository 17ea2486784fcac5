/*
 * Background service that loads, expands and saves a playlist on one worker thread, handling each
 * start intent in turn by its action string. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it as STALE when older than a max age, and on success stores it
 * in the static sharedPlaylist. An expand builds a new playlist from sharedPlaylist plus four
 * string-array resources and can save it afterwards; a save writes sharedPlaylist to a file. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is* helpers can read progress from any context, and outcomes go out as local broadcasts
 * carrying the status, filename or playlist id. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader and expander and stops the service.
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

public class Audio589610_PlaylistManager extends IntentService {
	
	/**
	 * Private preferences file holding the last PlaylistStatus name under PREFS_STATUS_KEY, so the
	 * status outlives this instance and readStatus can reach it.
	 */
	private static final String PREFS_NAME = "com.SylaTia.Audio589610.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_PREFIX = "com.SylaTia.Audio589610.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Request intents and result broadcasts share these keys; EXTRA_FILENAME, for example, appears
	 * in both.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; a save also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent in onStartCommand; the load path checks it after loading and the
	 * expand path before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this instance; expand and save
	 * intents take it as their input.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio589610_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio589610_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio589610_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Returns the playlist, or null when the file is missing (NOT_FOUND), unreadable
	 * (ERROR_LOADING) or stale (STALE), or when the loader was cancelled; in that last case the
	 * status stays LOADING and onHandleIntent reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 ms, a file stamped 25 hours before now gives
					// an age of 90,000,000, over the limit, so STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
 				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * Defaults to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) { 
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * Lets other components supply the playlist that a later expand or save intent will use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException from the write ends in
	 * ERROR_SAVING plus an error broadcast; success ends in SAVED plus a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		boolean error = false;
		
		if (playlist != null && playlistFilename != null) {
			if ("".equals(playlistFilename)) {
				error = true;
			}
			else {
				setStatus(PlaylistStatus.SAVING);
				// While status is SAVING, onDestroy leaves this loader uncancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, playlistFilename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(playlistFilename);
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
				}
			}
		}
		else {
			error = true;
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}


	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putString(PREFS_STATUS_KEY, newStatus);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistIntent);
	}


	/**
	 * The enum's name is stored as a string, and readStatus turns it back with valueOf.
	 */
	private void putString(String prefix, PlaylistStatus item) {
		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefix, item.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * A null filename or id is left out; receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistIntent);
	}
	
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	
	/**
	 * These helpers read preferences rather than the field, so they need no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}


	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	
	@Override
    public void onDestroy() {
		
		// A running save is left to finish; a pending or running load is cancelled by setting its
		// state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService calls this on its worker thread once per queued intent, in order, so only
		// one load, expand or save runs at a time.
		if (intent != null) {
			
			final String action = intent.getAction();
	
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				// Persisted first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 24 hours (86,400,000 ms); an explicit value of
				// 0 or less disables the staleness check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancel outranks any result: the flag or a cancelled loader or expander
					// gives CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					else {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getSharedPlaylist get
							// the new playlist.
							sharedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
	
				// Without a playlist from an earlier load or setSharedPlaylist, this reports
				// ERROR_EXPANDING with no id.
				Playlist loadedPlaylist = sharedPlaylist;
				Playlist playlist = null;
				
				if (loadedPlaylist != null) {
				
					String id = loadedPlaylist.id;
		
					boolean error = false;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename also passes this test; savePlaylist then reports it as
					// ERROR_SAVING.
					boolean save = !"".equals(playlistFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that came before expansion is reported here, once, and the
					// expansion is skipped.
					boolean cancelReported = cancelled;
					if (cancelReported) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);						
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy the loaded playlist's settings to the expander
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.version = loadedPlaylist.version;
								// If build returns null, the branches below fall through to
								// ERROR_EXPANDING with the original id.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelReported) {
						// the cancel was already reported before expanding
					}
					else if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						// On success the expanded playlist replaces the shared one and
						// AudioService is notified; the optional save runs last and moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
						if (save) {
							savePlaylist(playlist, playlistFilename);
						}
					} 
					else {
						error = true;
					}
				
					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				
				// savePlaylist sets SAVING again and reports its own errors, including the case
				// where no playlist was ever loaded.
				setStatus(PlaylistStatus.SAVING);
	
				Playlist loadedPlaylist = sharedPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so it can reach a
		// load or expand already running on the worker thread; the cancel intent is still queued,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the loader and expander again if they are
			// still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
