/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * cancels them when a cancel intent arrives. Each job writes its progress as a status name to a
 * shared-preferences file, so other components can poll it through the static helpers. Each job
 * reports its outcome as a local broadcast. A load fills the static loadedPlaylist, an expand
 * reads it and replaces it with the expanded copy, and a save writes whatever it currently holds.
 * A cancel is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks after each step.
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

public class Audio590453_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast actions share ACTION_PREFIX, while extras use the separate
	 * EXTRA_PREFIX; PREFS_FILE with key PREF_STATUS holds the persisted status name that
	 * readStatus parses.
	 */
	static final String ACTION_PREFIX = "com.SylaTia.Audio590453.PlaylistManager.", ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD", ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			BROADCAST_NOTIFY_PREFIX = ACTION_PREFIX + "broadcast.",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_ERROR = BROADCAST_NOTIFY_PREFIX + "ERROR",
			EXTRA_PREFIX = "com.SylaTia.PlaylistManager.",
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS", EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			PREFS_FILE = "com.SylaTia.Audio590453.PlaylistManager",
			PREF_STATUS = "STATUS";

	/**
	 * Builds an explicit intent aimed at this service; a max age of 0 turns off the staleness
	 * check, because loadPlaylist compares the age only when the limit is positive, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio590453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
		return intent;
	}

	/**
	 * Static, so the playlist outlives this service instance, which IntentService destroys once
	 * its queue is empty; expand and save both depend on a playlist left here by an earlier load.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * These hold the job in progress so onStartCommand and onDestroy can cancel it from the main
	 * thread; status mirrors the last persisted value and feeds the EXTRA_STATUS of broadcasts.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio590453_PlaylistManager() {
		super("Audio590453_PlaylistManager");
	}

	/**
	 * Returns the playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status unchanged after a cancel. Example: with maxAgeMillis 86,400,000 and a file timestamp
	 * 90,000,000 ms before now, fileAge exceeds the limit, so the result is STALE and null; a
	 * timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist retObj = null;
		try {
			fileStore = new Playlist.PlaylistLoader();

			if (fileStore != null) {
				// The time is taken before open, so the time spent opening is not counted in the
				// file's age.
				final long now = System.currentTimeMillis();
				fileStore.open(this, filename);

				// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status to the
				// caller, which decides what to broadcast.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return retObj;
				}

				final long fileAge = now - fileStore.timestamp;
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					retObj = fileStore.load(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(retObj);
				}
			}

		} catch (final FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retObj;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return Audio590453_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they reflect whichever instance last wrote it,
	 * even one already destroyed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise the
	 * status moves SAVING then SAVED, or ERROR_SAVING on IOException, and each outcome is
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) return;

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus s) {
		// The status value is stored in a SharedPreferences file, so it can
		// be read from other components.
		status = s;
		// commit writes synchronously, so the status is stored before any broadcast that follows
		// it.
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences _sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (_sp != null) {
			final SharedPreferences.Editor _editor = _sp.edit();
			if (_editor != null) {
				_editor.putString(name, status.name());
				_editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status name, so receivers can tell which job failed or was
	 * cancelled; filename and ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while a save is in progress, so a save in flight is not cut
		// short by the service stopping.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent _intent = new Intent();
							_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							_intent.putExtra(EXTRA_FILENAME, filename);
							_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(_intent);
						}
					} else {
						// The playlist is null without a cancel, so EXTRA_STATUS holds the reason
						// loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent _intent = new Intent();
						_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						_intent.putExtra(EXTRA_STATUS, status.name());
						_intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					// Each resource ID defaults to 0 when the extra is missing.
					final int assetFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int assetTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int assetDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int assetTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra asks for it and filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] assetFilesStrings = res.getStringArray(assetFilesResID);
								final String[] assetTitlesStrings = res.getStringArray(assetTitlesResID);
								final String[] assetDescriptionsStrings = res
										.getStringArray(assetDescriptionsResID);
								final String[] assetTrackTypesStrings = res.getStringArray(assetTrackTypesResID);
								// Metadata is copied from the source playlist, so the expanded
								// playlist keeps its description, options, category and source.
								expander.description = playlist.description;
								expander.options = playlist.options;
								expander.category = playlist.category;
								expander.source = playlist.source;
								expandedPlaylist = expander.expand(assetFilesStrings, assetTitlesStrings,
										assetDescriptionsStrings, assetTrackTypesStrings).build();
							}
						}
					}

					// An expander cancel outranks a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The order is: notify AudioService, replace loadedPlaylist, broadcast
						// EXPANDED, then save; so the status goes EXPANDED, then SAVING, then
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent _intent = new Intent();
							_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(_intent);
						}

						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no loaded playlist there is neither a filename nor an ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// method onStartCommand() will handle this.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, before it is queued, so a
		// running job sees the cancel without waiting behind queued intents; super still queues
		// the intent, which onHandleIntent ignores.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
