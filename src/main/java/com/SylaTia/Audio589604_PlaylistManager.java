/*
 * Runs playlist jobs on the IntentService worker thread: ACTION_LOAD reads a saved playlist and
 * checks its age, ACTION_EXPAND builds a new playlist from the static currentPlaylist plus four
 * string-array resources, and ACTION_SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus twice: in the volatile status field, which broadcasts copy into EXTRA_STATUS, and
 * in shared preferences, which the static isLoading, isSaving and isExpanding read. Outcomes go
 * out as local broadcasts, and a successful load or expand broadcast replaces currentPlaylist
 * before it is sent. ACTION_CANCEL is acted on in onStartCommand on the main thread, which marks
 * the loader and expander that the worker thread checks between steps.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This service is started with the ACTION_LOAD action which loads a playlist
// in the background. It also handles ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL.
// Received intents:
// ACTION_LOAD - loads the playlist specified by the extra EXTRA_FILENAME
// Broadcast intents:
// ACTION_LOADED_BROADCAST - sent by this service after it finishes loading.
// It carries the extras EXTRA_FILENAME and EXTRA_PLAYLIST_ID.

public class Audio589604_PlaylistManager extends IntentService {
	// Specific actions respected by the PlaylistManager.
	private static final String ACTION_PREFIX =
		"com.SylaTia.Audio589604.PlaylistManager.";
	/**
	 * onHandleIntent and onStartCommand match actions with equals, so callers must use these exact
	 * strings; createLoadIntent builds the ACTION_LOAD one.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOADED_BROADCAST =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when loadPlaylist returns null without a cancel, with EXTRA_FILENAME and with
	 * EXTRA_STATUS holding the status loadPlaylist left, such as STALE or NOT_FOUND.
	 */
	private static final String ACTION_NOT_LOADED_BROADCAST =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED_BROADCAST =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED_BROADCAST =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Reports load, expand and save failures and cancels; EXTRA_STATUS is always set, while the
	 * filename and playlist id are added only when non-null.
	 */
	private static final String ACTION_ERROR_BROADCAST =
		ACTION_BROADCAST_PREFIX + "ERROR";
	// Extras use a prefix without the "Audio589604" part.
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * An absent extra means one day; zero or a negative value turns the age check in loadPlaylist
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Ids of string-array resources read by ACTION_EXPAND; a missing extra gives 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * setStatus writes to this file on every change, so the status outlives the service instance.
	 */
	private static final String PREFERENCES_NAME = "com.SylaTia.Audio589604.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so every instance shares it; it is the blueprint for ACTION_EXPAND and the source
	 * for ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; this is the object that a cancel and onDestroy act on.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander exporter;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Once set, it stays true for this instance, so any later LOAD or EXPAND that this instance
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio589604_PlaylistManager() { super("Audio589604_PlaylistManager"); }

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Reads the persisted status, so it works from any ContextWrapper even after the service has
	 * stopped; EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcaster, so it must be set here before onHandleIntent
		// runs.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way; an expander
		// is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING
			&& this.loader != null
			&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.exporter != null && (this.exporter.isRunning() || this.exporter.isPending())) {
			this.exporter.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty filename ends as ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);

					// A cancel requested during the load wins over the result: even a returned
					// playlist is dropped and reported as CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.exporter != null && this.exporter.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						this.broadcastLoaded(filename, playlist);
					} else {
						this.broadcastNotLoaded(filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist blueprint = Audio589604_PlaylistManager.currentPlaylist;
				// Expanding needs a current playlist from an earlier load, an earlier expand or
				// setCurrentPlaylist; without one, the error broadcast carries only the status.
				if (blueprint == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String blueprintId = blueprint.id;
				// All four ids must name string-array resources, because getStringArray throws
				// Resources.NotFoundException for the default 0 or any other unknown id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// A cancel that arrives before expansion ends as CANCELLED_EXPANDING, and the
				// error carries the blueprint id.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, blueprintId);
					return;
				} else if (blueprint != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.exporter = new Playlist.PlaylistExpander(blueprint.id,
							blueprint.name);
						if (this.exporter != null) {
							final String[] srcFiles =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(typesResId);
							// The expanded playlist keeps the blueprint's folder, description, category and
							// options.
							this.exporter.folder = blueprint.folder;
							this.exporter.description = blueprint.description;
							this.exporter.category = blueprint.category;
							this.exporter.options = blueprint.options;
							// expand takes the four arrays in this order, and build turns the
							// expander into the new playlist.
							playlist = this.exporter.expand(srcFiles, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel during expand is only seen after expand returns, and the built playlist
				// is then discarded.
				if (this.exporter != null && this.exporter.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, blueprintId);
					return;
				}
				if (playlist != null) {
					// EXPANDED is set before the save, so with saveAfterExpanding the status then
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before broadcastExpanded
					// makes it currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					this.broadcastExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, blueprintId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with no current playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio589604_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, onStartCommand acts synchronously to
				// update the current status of loading or exporting a playlist.
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. In that case
	 * status says which one, except a cancel after open, which leaves LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long timeAtStart = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = timeAtStart - this.loader.timestamp;
					// The start time is taken before open, so time spent opening does not count
					// toward the age. Example: with maxAge 86400000 and a timestamp 90000000 ms
					// before the start, age is 90000000, which is above maxAge, so the result is
					// STALE; a timestamp later than the start gives a negative age, which is also
					// STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						// FRESH is set and AudioService is notified before broadcastLoaded makes
						// the playlist current.
						playlist = this.loader.load(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// sees the new playlist.
			Audio589604_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio589604_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The status is read at send time, so each caller sets the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			final String statusValue = prefs.getString(PREFERENCE_STATUS,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}
		return status;
	}

	/**
	 * Field and preference are updated together, because broadcasts read the field and the static
	 * queries read the preference.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREFERENCE_STATUS, status);
	}

	private void putStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a job that is already
	 * running on the worker thread; the cancel intent still goes to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.exporter != null) {
					this.exporter.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio589604_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio589604_PlaylistManager.currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The save gets its own loader, which replaces this.loader, so a cancel now acts on
			// it; onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				saved = true;
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Every path that did not save, including a null playlist or a null or empty filename,
		// reports ERROR_SAVING.
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
			context, Audio589604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so a load started with this intent never ends
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


}
