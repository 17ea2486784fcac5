/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is stored in shared preferences, and results go out as local broadcasts.
 * onHandleIntent picks a branch by action: LOAD reads a file through PlaylistLoader, EXPAND builds
 * a new playlist from string-array resources with PlaylistExpander and may save it, and SAVE
 * writes the static currentPlaylist. The static currentPlaylist carries the playlist from one
 * request to the next. A CANCEL request is handled in onStartCommand on the main thread, which
 * flags the loader and expander that the worker thread is using. The static status helpers read
 * the stored value, so other components can check progress without a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio589628_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker thread is still using it; both load and save replace it.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Created for each expand request; onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set when a CANCEL intent arrives; checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status, kept in step with shared preferences by setStatus; error
	 * and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; successful LOAD and EXPAND set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio589628_PlaylistManager() {
		super("Audio589628_PlaylistManager");
	}

	/**
	 * Opens the file and checks its timestamp before loading it. It returns a playlist only when
	 * the file is fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
	 * or with status unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String f, long staleMillisecs) {
		loader = new PlaylistLoader();

		Playlist p = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, f);

				// skip when loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileTimestamp = loader.timestamp;
					long age = now - fileTimestamp;

					// A staleMillisecs of 0 or less turns the age check off. Example: with a limit
					// of 86,400,000 ms and a file stamped 90,000,000 ms ago, the age exceeds the
					// limit, so the status becomes STALE and nothing is loaded. A negative age (a
					// timestamp in the future) also counts as stale.
					if (staleMillisecs > 0 && (age < 0 || age > staleMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent decides
						// whether a cancellation discards it.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio589628_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist p, String playlistFilename) {
		// A missing playlist or an empty or null filename is reported as ERROR_SAVING, and the
		// filename is broadcast as given, even if null.
		if (p == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that cancellation reaches this save's loader; onDestroy
			// skips it while the status is SAVING.
			loader = new PlaylistLoader(p);

			try {
				if (loader != null) {
					loader.save(this, playlistFilename);

					// Reached only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored value never differ once it
	 * returns.
	 */
	private void setStatus(PlaylistStatus statusTemp) {
		status = statusTemp;
		writeStatus("STATUS", statusTemp);
	}

	/**
	 * @param playlistFilename
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus sees the new value as soon
	 * as setStatus returns.
	 */
	private void writeStatus(String element, PlaylistStatus value) {
		// the status is kept in shared prefs so it can be read from other
		// components

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString(element, value.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name; the filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
				long staleMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					// ignore attempts to load playlist when no filename was set
					// give it a fatal error state
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, staleMillisecs);

					// Checked after loadPlaylist returns, because a cancel during the load only
					// marks the loader. Cancellation wins over a loaded playlist, which is then
					// dropped without updating currentPlaylist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// we have something for Audio589630 to work with,
							// update UI
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							Audio589628_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// playlist is null
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared playlist; if there is none, the request ends at
				// the outer else with ERROR_EXPANDING and no ids.
				Playlist pl = Audio589628_PlaylistManager.currentPlaylist;
				String id;

				if (pl != null) {
					int filesArrayResId;
					int titlesArrayResId;
					int descriptionsArrayResId;
					int trackTypesArrayResId;
					String playlistFilename;
					boolean saveAfterExpanding;
					Playlist expanded = null;

					id = pl.id;
					// Each array resource id comes from its own extra, and is 0 when the extra is
					// absent.
					filesArrayResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					descriptionsArrayResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(playlistFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began ends the request here, and
					// nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();

						if (res != null) {
							// The new expander takes the original's id, name and descriptive
							// fields, so the expanded playlist keeps the original's identity.
							expander = new PlaylistExpander(pl.id,
									pl.name);

							if (expander != null) {
								String[] files = res.getStringArray(
										filesArrayResId);
								String[] titles = res.getStringArray(
										titlesArrayResId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res
										.getStringArray(trackTypesArrayResId);

								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.version = pl.version;

								expanded = expander
										.expand(files,
												titles,
												descriptions,
												trackTypes).build();
							}
						}
					}

					// Checked after build(), because the expander can be cancelled from the main
					// thread during expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							// we have something for Audio589630 to work with,
							// update UI
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							Audio589628_PlaylistManager.currentPlaylist = expanded;

							broadcast
									.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, and it sends its own SAVED
						// or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or turns it into ERROR_SAVING when
				// currentPlaylist is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio589628_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// User interruption via onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
		// rather than waiting behind queued work. The CANCEL intent still goes to super, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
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
	public void onDestroy() {
		// A save in progress is left alone; a pending or running load or expansion is marked
		// cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * These read the stored status, so any component with a ContextWrapper can query progress
	 * without the service running.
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

	/**
	 * Preference file that writeStatus fills under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.SylaTia.Audio589628.PlaylistManager";

	/**
	 * Request actions, matched with equals in onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	/**
	 * Broadcast actions, sent through LocalBroadcastManager, which delivers them only to receivers
	 * in the same process.
	 */
	private static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so receivers elsewhere can build the broadcast action names from it.
	 */
	public static String getActionPrefix() {
		return "com.SylaTia.Audio589628.PlaylistManager.";
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns the age check off, so the file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audio589628_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(Audio589628_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return serviceIntent;
	}
}
