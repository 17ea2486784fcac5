/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can read progress from
 * any context. A successful load or expand stores the playlist in the static lastPlaylist, which a
 * later expand uses as its base and a save writes out. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the live loader or expander, so
 * the handler checks both before broadcasting a result.
 */
package com.SylaTia;

import static com.SylaTia.PlaylistStatus.*;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589631_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.SylaTia.Audio589631.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.SylaTia.Audio589631.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.SylaTia.Audio589631.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.SylaTia.Audio589631.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.SylaTia.Audio589631.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.SylaTia.Audio589631.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours; it applies when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance and carries a playlist from one load or expand
	 * to a later expand or save.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio589631_PlaylistManager() {
		super("Audio589631_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age test and load the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio589631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here because onStartCommand runs at once, while onHandleIntent would
		// only see it after the queued work ahead of it; the intent is still passed to super and
		// reaches onHandleIntent as a no-op.
		boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (cancel) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		// A save in progress is left to finish, while a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If we are currently loading a playlist, cancel it so that we exit
			// cleanly.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty file name fails before any loader is created, so the error
				// broadcast has no file name extra in the null case.
				if (fileName == null || "".equals(fileName)) {
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist p = loadPlaylist(fileName, maxAgeMilliSecs);
				// The result is broadcast only if nothing was cancelled; a null playlist then goes
				// out as NOT_LOADED carrying the status loadPlaylist set, such as STALE or
				// NOT_FOUND.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || expander.isCancelled() == false)) {
					if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on a successful, uncancelled load.
							lastPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist p = null;
				Playlist existing = getLastPlaylist();
				final String existingPlaylistId = existing == null ? null : existing.id;
				if (existing == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Missing resource id extras default to 0.
				final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, so saving can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else if (existing != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so a cancel arriving during expand or build can reach
						// it.
						expander = new Playlist.PlaylistExpander(existing.id, existing.name);
						if (expander != null) {
							final String[] files = res.getStringArray(fileArrayId);
							final String[] titles = res.getStringArray(titleArrayId);
							final String[] descriptions = res.getStringArray(descriptionArrayId);
							final String[] trackTypes = res.getStringArray(trackTypeArrayId);

							// Carry the existing playlist's data over to the
							// expander.
							expander.folder = existing.folder;
							expander.description = existing.description;
							expander.name = existing.name;
							expander.category = existing.category;
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This is checked before p, so a cancel during expand or build wins over a
				// playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
				} else if (p != null) {
					setStatus(EXPANDED);

					// This receives the expanded playlist p.
					AudioService.onPlaylistExpanded(p);

					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist, so a later ACTION_SAVE
						// writes this version.
						lastPlaylist = p;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(p, fileName);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever lastPlaylist holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets ERROR_LOADING if open was cancelled or failed, FRESH after loading, STALE when the file
	 * is too old, NOT_FOUND for a missing file, and ERROR_LOADING on other IO errors; only FRESH
	 * returns a playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist = null;
				final long now = System.currentTimeMillis();
				long age;
				loader.open(this, fileName);

				if(loader.isCancelled() || loader.hasFailed()) {
					setStatus(ERROR_LOADING);
					return null;
				}
				age = now - loader.timestamp;
				// With max age 86400000, a timestamp one hour old gives age 3600000 and loads; two
				// days old gives 172800000 and is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
					playlist = loader.load(this);
					setStatus(FRESH);

					// AudioService is told of the new playlist before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(STALE);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(SAVING);
		// The loader field now holds a saving loader, which onDestroy leaves alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf throws for a
	 * stored name not in the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field feeds broadcast extras and onDestroy, while the persisted copy feeds the static
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio589631_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// True during an expand as well as a load.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as saving here.
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the start of the action and broadcast names but not the extras, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.SylaTia.Audio589631.PlaylistManager.";
	}
}
