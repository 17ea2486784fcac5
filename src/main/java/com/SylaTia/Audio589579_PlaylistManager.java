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
 * A simple handler for asynchronous playlist tasks. This IntentService is used for long-running tasks that otherwise
 * would cause the UI to block, thus becoming unresponsive.
 */
public class Audio589579_PlaylistManager extends IntentService {

	/** Many helper methods require access to the current playlist. */
	private static Playlist currentPlaylist;

	/** Loads and saves the playlist. */
	private volatile Playlist.PlaylistLoader playlistStore;

	/** Expands the playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Handles local broadcasts. */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. The field holds the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent on the main thread and read by the worker. It is never reset
	 * while this instance lives, so later loads and expansions also report as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.SylaTia.Audio589579.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String PREFS_PLAYLISTMANAGER = "com.SylaTia.Audio589579.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	/** Creates an intent for loading a playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio589579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so this load accepts a file of any age. An
		// intent without this extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Returns the status of the PlaylistManager service. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER,
			MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name. setStatus stores only name() values.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Returns whether PlaylistManager is expanding a playlist. */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Returns whether PlaylistManager is loading a playlist. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/** Returns whether PlaylistManager is saving a playlist. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/** Returns the prefix of this service's actions and broadcasts. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio589579_PlaylistManager() {
		super("Audio589579_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must act here, before queuing, because onHandleIntent handles intents one at a
		// time. A queued cancel would only run after the task it should stop.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a running load or
				// expansion.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles the playlist maintenance actions depending on the intent.
	 * 
	 * Playlist maintenance done in the background service are:
	 * <ul>
	 * <li>load (read in and parse)</li>
	 * <li>save (write out)</li>
	 * <li>expand (build the tracks from resource arrays)</li>
	 * <li>cancel (handled in onStartCommand)</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Read and parse the given playlist file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L); // one day
				// A null or empty filename gives ERROR_LOADING without creating a store.
				if (filename != null && !"".equals(filename)) {
					Playlist fromFile = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped. Either flag can come from an earlier task of this
					// instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (fromFile != null) {

						if (fromFile != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; otherwise it
							// keeps its previous value.
							currentPlaylist = fromFile;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, fromFile.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the playlist last loaded or set. Without one, ERROR_EXPANDING is
				// broadcast with no id.
				Playlist fromFile = currentPlaylist;
				Resources resources;
				if (fromFile != null) {
					String masterPlaylistId = fromFile.id;
					boolean saveAfterExpanding = false;
					// A missing resource id stays 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces saveAfterExpanding to false. A null one
					// passes, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromFile.id);
						return;
					} else if (fromFile != null && (resources = getResources()) != null
						&& (playlistExpander = new Playlist.PlaylistExpander(
							fromFile.id, fromFile.name)) != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.name = fromFile.name;
						playlistExpander.category = fromFile.category;
						playlistExpander.description = fromFile.description;
						playlistExpander.extras = fromFile.extras;
						expanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
					// Checked after build, so a cancel that arrives during expand discards the
					// built playlist.
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This caches the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so a later ACTION_SAVE writes the expanded
							// playlist.
							currentPlaylist = expanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, masterPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is already done in onStartCommand.
			}
		}
	}

	/**
	 * Loads the playlist from the given file.
	 * @param filename Name of the playlist file.
	 * @return The playlist, or null if it is missing, stale or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new store per load lets onStartCommand and onDestroy cancel the store of the current
		// task.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before read, so time spent reading does not count toward the age. Example:
				// limit 86400000, timestamp 90000000 ms before now gives delta 90000000, which is
				// STALE. A timestamp in the future gives a negative delta, which is also STALE.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long t = playlistStore.timestamp;
					long delta = now - t;
					if (maxAgeMillisecs > 0 &&
						(delta < 0 || delta > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch (FileNotFoundException e) {
		    	// Caught before IOException, of which it is a subclass. No broadcast here; the
		    	// caller sends PLAYLIST_NOT_LOADED.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the store makes a later cancel or onDestroy act on this save.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					// SAVED is set only when write returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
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
	public void onDestroy() {
		// Stop the running load, unless a save is in progress; always stop a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || 
			playlistExpander.isPending()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Saves the given status value to the shared preferences file.
	 * @param status
	 *            A PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first so broadcasts built afterwards carry the new name. The preference
		// lets readStatus answer from other components.
		saveStatusPref(Audio589579_PlaylistManager.PREF_STATUS, status);
	}

	/** Saves the status of the PlaylistManager service to the shared preferences. */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER,
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR local broadcast.
	 * 
	 * @param filename
	 *            The filename related to the error (if any).
	 * @param playlistId
	 *            The playlist id related to the error (if any).
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast category ERROR
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status the caller set just before.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Broadcasts a PLAYLIST_SAVED local broadcast.
	 * 
	 * @param filename
	 *            The filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}
}
