/*
 * Runs playlist work one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * named file and checks its age, ACTION_EXPAND builds a fuller playlist from the current one plus
 * four string-array resources, and ACTION_SAVE writes a playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under "STATUS", so
 * other components can follow progress through the static getStatus and is... helpers. Results go
 * out as local broadcasts carrying the status, filename or playlist id, and a successful load or
 * expand replaces the static currentPlaylist. A cancel intent is acted on in onStartCommand on the
 * calling thread, so it reaches the loader or expander while the worker is still busy with them.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 * Use {@link #createLoadIntent} to create an Intent to load a playlist file.
 */
public class Audio589151_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.SylaTia.Audio589151.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance and by callers of setCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE
	 * read it, and successful load and expand broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving, because savePlaylist replaces it; onDestroy
	 * and cancel mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Broadcasts copy this field into EXTRA_STATUS, so it must be set before any broadcast is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	

	public Audio589151_PlaylistManager() {
		super("Audio589151_PlaylistManager");
	}

	/**
	 * Keeps the field and the stored preference in step, so in-process broadcasts and
	 * out-of-process getStatus readers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new name.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.SylaTia.Audio589151.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 means the saved playlist never counts as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
				
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file opens without failure or cancellation and is fresh; in
	 * every other case it returns null with the status recorded, and the caller decides which
	 * broadcast to send.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		if (null != (playlistFile = new Playlist.PlaylistLoader())) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				final long now = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				if (playlistFile.hasFailed()) {
					// failed, report it as a loading error
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (playlistFile.isCancelled()) {
				} else {
					// The age is measured from a time taken before open. With maxAgeMillis 3600000
					// and timestamp two hours back, the age is 7200000 and the file is STALE. A
					// negative age is also STALE, but only when maxAgeMillis > 0.
					long playlistAge = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning inside the try means the setStatus after the catches runs only when
				// open or load throws.
				return playlist;
			} catch (FileNotFoundException e) {
				// The status becomes NOT_FOUND, and onHandleIntent reports it in a
				// PLAYLIST_NOT_LOADED broadcast.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the preference was never written; a stored string must match a
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(
					"com.SylaTia.Audio589151.PlaylistManager", 
					Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so either check reports an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not interrupted while the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistFile) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled regardless of status, unlike the loader above.
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            
	            // The one-day default applies only when the extra is missing; for example a file
	            // 25 hours old is then STALE, while intents from createLoadIntent always pass 0
	            // and skip the check.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or null filename fails at once; broadcastError adds an empty name as an
				// extra but leaves out a null one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after loading because a cancel can arrive while open is
				// running, and it takes priority over any playlist that was loaded.
				if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != playlist) {
					broadcastPlaylistLoaded(playlist, intent, filename);
				} else {
		            broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so a concurrent setCurrentPlaylist does not change
				// which playlist gets expanded.
				Playlist parsedPlaylist = currentPlaylist;
				
				if (null == parsedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String parsedName = parsedPlaylist.id;
				
				// All four ids must be supplied, because a missing one defaults to 0 and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
	
	            // Saving is requested only for a non-empty filename; a null filename with the flag
	            // set still reaches savePlaylist, which then reports ERROR_SAVING.
	            boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				Playlist playlist = null;

				// Covers a cancel that arrived before expansion started; the error broadcast
				// carries the playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parsedPlaylist.id);
					return;
				} else {
					if (null != parsedPlaylist) {
						Resources res = getResources();
						if (null != res) {
							
							if (null != (playlistExpander = new Playlist.PlaylistExpander(parsedPlaylist.id, parsedPlaylist.name))) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// These fields are not passed to the constructor, so they are
								// copied over before expand runs.
								playlistExpander.folder = parsedPlaylist.folder;
								playlistExpander.description = parsedPlaylist.description;
								playlistExpander.category = parsedPlaylist.category;
								playlistExpander.options = parsedPlaylist.options;
			
								playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				
				// A cancel during expand wins over any playlist it built.
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parsedName);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which the broadcast also carries
					// and stores.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist, intent, filename);
					// Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
					// after the expanded broadcast has been sent.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parsedName);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
	
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Stores the playlist in currentPlaylist before sending, so receivers that call
	 * getCurrentPlaylist get the new one.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, Intent intent, String filename) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist, Intent intent, String filename) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The status field at send time tells receivers why nothing was loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
	}

	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers must handle
	 * either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Replaces playlistFile with a loader that wraps the playlist; while the status is SAVING,
	 * onDestroy leaves it running. A null playlist, an empty filename or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, which is why cancel is handled
	 * here; the intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Asks the service to stop once the flags are set, so onDestroy also cancels any
				// running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
