/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by action: LOAD
 * reads a file through loadPlaylist, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist. The static currentPlaylist carries
 * the result of one request to the next, so EXPAND and SAVE report an error unless a LOAD (or
 * setCurrentPlaylist) has already supplied a playlist. Every status change is stored in
 * SharedPreferences so that static callers can read it. The volatile loader, expander and
 * cancelled fields are shared with onStartCommand and onDestroy, which run on the main thread.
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

public class Audio589577_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, while the EXTRA_ keys use their own
	 * fixed strings, so receivers must match the constants themselves.
	 */
	static final String PREFIX_KEY = "com.SylaTia.Audio589577.PlaylistManager.";

	private static final String PREFS_NAME = "com.SylaTia.Audio589577.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	static final String ACTION_LOAD = PREFIX_KEY + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX_KEY + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX_KEY + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX_KEY + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BCAST_PLAYLIST_LOADED = PREFIX_KEY + "broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX_KEY + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = PREFIX_KEY + "broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED = PREFIX_KEY + "broadcast.PLAYLIST_SAVED";
	static final String BCAST_ERROR = PREFIX_KEY + "broadcast.ERROR";

	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that a playlist loaded by one service instance is still there when a later
	 * instance handles EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio589577_PlaylistManager() {
		super("Audio589577_PlaylistManager");
	}

	/**
	 * The explicit 0 replaces the one-day default that onHandleIntent would otherwise use.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opened without failure or cancel and the saved copy
	 * passes the age check; otherwise returns null, with the status already set. Example: maxAge
	 * 86400000 and a saved copy 90000000 ms old gives age > maxAge, so the status is STALE and the
	 * result is null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, inputFile);
				// Returns null. A failure sets ERROR_LOADING; a cancel leaves the status as the
				// caller set it.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				long age = now - loader.timestamp;
				// A max age of 0 or less accepts a saved copy of any age
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || outputFile.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}

		// Setting the status to SAVING when this is called from onHandleIntent
		// is redundant but needed when called to save after expanding
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a later CANCEL acts on this saving loader rather than on
		// an earlier loading one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFile);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFile, null);
			}
		}
	}

	// Static version; can be called before playlist manager is instantiated
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return Audio589577_PlaylistManager.PREFIX_KEY;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so only receivers registered with
		// LocalBroadcastManager in this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leave a save in progress alone; otherwise interrupt a running loader
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Interrupt a running expansion
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist loadedPlaylist = null;
				if (inputFile == null || inputFile.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
				}
				else {
					loadedPlaylist = loadPlaylist(inputFile, maxAge);
					// Cancellation from any of the three sources wins over a loaded result. In
					// that case currentPlaylist is not updated, even though loadPlaylist may
					// already have passed the playlist to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFile, null);
					}
					else {
						if (loadedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = loadedPlaylist;
							bcast.putExtra(EXTRA_FILENAME, inputFile);
							bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}
						else {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, inputFile);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of these extras has to name a string-array resource, because the values
					// are passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says. A null filename
					// still uses the extra, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(outputFile) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
																						: false;

					// A cancel that arrived before expansion starts returns at once, without
					// reading resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								// Copies the source playlist's metadata onto the expander so that
								// the built playlist keeps it.
								expander.name = playlist.name;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;

								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before the success branch, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist;
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}

						// Runs after the EXPANDED broadcast, and savePlaylist then moves the
						// status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist exists, so there is no id to include.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Null when nothing has been loaded or set, which savePlaylist reports as
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, outputFile);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle CANCEL right away instead of queueing it behind the running work
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Asks the system to stop the service, which ends in onDestroy cancelling again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * All status changes go through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Persist the status so the static getStatus can read it without an instance
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static getStatus call made right after this
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String outputFile) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, outputFile);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Carries the current status so that receivers can tell the failure kinds apart. The filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}
}
