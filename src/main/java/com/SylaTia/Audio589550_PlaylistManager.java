/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so other components can query the static status helpers
 * without a service instance. A load reads a file through PlaylistLoader and may reject it as
 * stale; the result is kept in the static currentPlaylist. Expand and save both read
 * currentPlaylist, so they need a prior successful load or a call to setCurrentPlaylist. A cancel
 * request skips the queue in onStartCommand by flagging the active loader and expander.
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

public class Audio589550_PlaylistManager extends IntentService {
	/**
	 * Used as the SharedPreferences file name and as the prefix of every action and broadcast
	 * string; getActionPrefix returns the same text plus a trailing dot.
	 */
	private static final String PLAYLIST_MANAGER = "com.SylaTia.Audio589550.PlaylistManager";

	private static final String PLAYLIST_MANAGER_PREFS = PLAYLIST_MANAGER;
	/**
	 * Key under which setStatus stores the status enum's name, so getStatus can read it from any
	 * context in the app.
	 */
	private static final String STATUS_KEY = "STATUS";

	// IntentService actions
	private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER
			+ ".action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER
			+ ".action.CANCEL";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent sets this to 0, which turns off the staleness check; an Intent without it
	 * falls back to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER
			+ ".broadcast.PLAYLIST_EXPANDED";

	// Broadcast when the playlist has been saved with a filename
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER
			+ ".broadcast.PLAYLIST_SAVED";

	// Action to tell any listeners (e.g. UI) about errors
	private static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER
			+ ".broadcast.ERROR";

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, so they are volatile and a cancel set on one thread is seen on the other.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand on a cancel request, and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last stored status; broadcastError and the not-loaded broadcast read it to
	 * report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it when their request is handled.
	 */
	private static Playlist currentPlaylist;

	public Audio589550_PlaylistManager() {
		super("Audio589550_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads the given playlist file in this service.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// PM belongs to this app so explicitly specify
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio589550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file opened, the loader was neither cancelled nor failed,
	 * and the file is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves status at LOADING for a cancelled loader. Example: with a limit of
	 * 86400000 and a timestamp 90000000 ms before now, ageMillis is 90000000, which is over the
	 * limit, so the status becomes STALE and the body is not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// a cancelled load sets no status here
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale, but
					// only when a positive limit is given.
					if (maxAgeMillis > 0L
							&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any ContextWrapper in the app; it returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * For differentiating PlaylistManager actions from local broadcast
	 * notifications etc.
	 */
	public static String getActionPrefix() {
		return "com.SylaTia.Audio589550.PlaylistManager.";
	}

	/**
	 * Lets other code set the playlist that a later expand or save request works on, without
	 * loading it from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a loader that wraps it, ending in SAVED with a
	 * saved broadcast or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the shared loader field, but onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is written before the value is stored, so a broadcastError call right after
	 * reports the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows it is
	 * sent.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null, so
	 * receivers can tell which request ended and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, so they answer for the whole app and not only inside
	 * this service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any onHandleIntent call, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled when the service is destroyed, except
		// while the status is SAVING, because the loader field then holds the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread for one Intent at a time. The load, expand and save branches
		// each start by setting the matching in-progress status, so getStatus reports LOADING,
		// EXPANDING or SAVING while that branch runs.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename ends the request with ERROR_LOADING before any file is
				// opened.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns and before the result is used, so currentPlaylist
				// is not updated and CANCELLED_LOADING is broadcast in place of the loaded
				// broadcast.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						Audio589550_PlaylistManager.currentPlaylist = playlist;
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					Intent bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// Each id names a string array resource; the four arrays go to the expander
					// together, as files, titles, descriptions and types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename still enables it here, and savePlaylist then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files = null;
					String[] titles = null;
					String[] descrs = null;
					String[] types = null;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is built from the playlist's id and name, then given
							// its description, category, order and extras before expand runs.
							String userGuid = unexpandedPlaylist.id;
							String userHashCode = unexpandedPlaylist.name;
							expander = new Playlist.PlaylistExpander(userGuid,
									userHashCode);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descrs = res.getStringArray(descrsResId);
								types = res.getStringArray(typesResId);
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.order = unexpandedPlaylist.order;
								expander.extras = unexpandedPlaylist.extras;
								expandedPlaylist = expander.expand(files,
										titles, descrs, types).build();
							}
						}
					}

					// Checked first, so a cancel during expand reports CANCELLED_EXPANDING even
					// when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent bintent = new Intent();
							bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio589550_PlaylistManager.currentPlaylist = expandedPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(bintent);
						}

						// save after broadcasting the expanded playlist
						if (saveAfterExpanding) {
							// Runs in the same request, after EXPANDED and its broadcast, so the
							// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or the built playlist was null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Uses whatever currentPlaylist holds when this Intent reaches the front of the
				// queue, not what it held when the Intent was sent.
				Playlist expandedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			}
		}
	}

	/**
	 * Though the IntentService handles incoming Intents FIFO, we want to
	 * allow some actions to "jump the queue" - particularly cancel should act
	 * on current Intent, not ones on the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each Intent arrives, before it is queued, so a cancel flags
		// the load or expand already running. Every Intent, cancel included, is still passed to
		// super and queued; there the cancel branch does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service once the cancel flags are set.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
