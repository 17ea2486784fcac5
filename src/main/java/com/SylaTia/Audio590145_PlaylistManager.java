/*
 * Runs playlist load, expand and save jobs on a background worker, one intent at a time, and keeps
 * the resulting playlist in a static field shared by all callers. Each job first records a status
 * that is written to private shared preferences, so other components can read it through the
 * static getStatus helpers without holding the service. Results go out as local broadcasts
 * carrying the filename, the playlist id or the failing status, and loads and expansions are also
 * reported to AudioService. A cancel intent is caught in onStartCommand on the main thread, which
 * flags the running loader or expander so the worker reports a cancelled status when it returns.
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

public class Audio590145_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD =
		"com.SylaTia.Audio590145.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.SylaTia.Audio590145.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.SylaTia.Audio590145.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.SylaTia.Audio590145.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
		"com.SylaTia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file that holds the last status under the key "STATUS"; it outlives the service,
	 * so a status survives after the worker stops.
	 */
	private static final String PREFS_NAME =
		"com.SylaTia.Audio590145.PlaylistManager";

	/**
	 * Static, so every instance and every caller of getCurrentPlaylist sees the latest loaded or
	 * expanded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent, the load and expand paths in this instance treat their work as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, so it is ready before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio590145_PlaylistManager() {
		super("Audio590145_PlaylistManager");
	}

	/**
	 * Builds the same action and extra keys as the constants above; a max age of 0 turns off the
	 * staleness check in load, so any saved copy is accepted.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent result = new Intent(getActionPrefix() +
			"action.LOAD", null, caller, Audio590145_PlaylistManager.class);
		result.putExtra(getExtraPrefix() + "FILENAME", filename);
		result.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Opens the file first to read its timestamp, then either rejects it as stale or fully loads
	 * it; returns null on every path except a fresh successful load.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return result;
		}

		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age of the stored playlist, measured from just before the file was opened.
				long durExisting = now - loader.timestamp;

				// Example: a 24-hour limit (86,400,000 ms) with a file written 25 hours ago gives
				// 90,000,000 ms, which is over the limit and so STALE; a timestamp in the future
				// gives a negative age and is also STALE.
				if (maxAgeMillisecs > 0 && (durExisting < 0 || durExisting >
					maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				}
				else {
					result = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts the loaded playlist.
					AudioService.onPlaylistLoaded(result);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the persisted status and not the instance field, so it works from any context; before
	 * any job has run, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.
				getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.SylaTia.Audio590145.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.SylaTia.PlaylistManager.extra.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
	 * broadcast, before any file is touched.
	 */
	private void save(Playlist p, String filename) {
		if (p == null || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist so it can write it out.
		loader = new Playlist.PlaylistLoader(p);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, which the broadcasts use, and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously on the worker thread, so a status change is stored before the
	 * next step runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always sends the current status; the filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String plGuid) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (plGuid != null) {
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", plGuid);
		}
		broadcaster.sendBroadcast(i);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status ==
			PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status ==
			PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; other work in progress is cancelled
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored playlist older than one day (24 × 60 × 60 × 1000 ms)
			// counts as stale; createLoadIntent always sets 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist result = load(filename, maxAgeMillisecs);
			
			// Checked after load returns, because a cancel can arrive on the main thread while the
			// file is still being read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander !=
				null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (result != null) {
				if (result != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() +
						"broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = result;
					i.putExtra(getExtraPrefix() + "FILENAME", filename);
					i.putExtra(getExtraPrefix() + "PLAYLIST_ID",
						result.id);
					broadcaster.sendBroadcast(i);
				}
			}
			else {
				// Covers stale, not-found and error outcomes; the STATUS extra tells the receiver
				// which one it was.
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(getExtraPrefix() + "STATUS", status.name());
				i.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcaster.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already held in memory, so a load must have
			// succeeded first.
			Playlist realPlaylist = currentPlaylist;
			
			if (realPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String plGuid = realPlaylist.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
				0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
				0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set, save is still called and
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, realPlaylist.id);
				return;
			}
			else if (realPlaylist != null) {
				Resources resources = getResources();
	
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(realPlaylist.id,
						realPlaylist.name);
		
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.
							getStringArray(titlesResId);
						String[] notes = resources.
							getStringArray(descriptionsResId);
						String[] trackTypes = resources.
							getStringArray(trackTypesResId);
						// Copies the source playlist's settings and metadata so the expanded
						// playlist keeps them; only the track lists come from the resource arrays.
						expander.settings = realPlaylist.settings;
						expander.options = realPlaylist.options;
						expander.description = realPlaylist.description;
						expander.category = realPlaylist.category;
						// The four string arrays are passed in the same order they were read, one
						// for each resource id extra.
						expandedPlaylist = expander.expand(files, titles,
							notes, trackTypes).build();
					}
				}
			}

			// A cancel during expand stops the result from being published or saved.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plGuid);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() +
						"broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before its id is broadcast.
					currentPlaylist = expandedPlaylist;
					i.putExtra(getExtraPrefix() + "PLAYLIST_ID",
						expandedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}

				// The save runs only after the expansion has been published, so the status moves
				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					save(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plGuid);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the moment, whether loaded or expanded.
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			save(pl, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The worker thread reads this flag at its next check, because this method runs on
				// the main thread while onHandleIntent may still be working.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.
						LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still queued for the worker by the super call, where it
				// does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
