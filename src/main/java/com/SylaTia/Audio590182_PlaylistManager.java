/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, keeps the result
 * in a static current playlist, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences. This lets the static
 * helpers readStatus, isLoading and isBusy check progress from any Context without a service
 * instance. Load and save go through a Playlist.PlaylistLoader, and expand goes through a
 * Playlist.PlaylistExpander fed from string-array resources. AudioService is told about each
 * loaded or expanded playlist. A CANCEL intent is caught in onStartCommand, marks the current
 * loader or expander cancelled, and stops the service.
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

public class Audio590182_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.SylaTia.Audio590182.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use exactly
	 * these keys.
	 */
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Broadcast actions build on ACTION_PREFIX, which getActionPrefix exposes so receivers can
	 * match them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREFS_NAME = "com.SylaTia.Audio590182.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty, and callers read the result through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; the stored value is an enum name
	 * written by saveStatus, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, so this is true while either a load or an expand is in
		// progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Unlike isLoading, a plain LOADING status is not busy; only SAVING and EXPANDING are.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio590182_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started through
		// this intent accepts the file however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public Audio590182_PlaylistManager() {
		super("Audio590182_PlaylistManager");
	}

	/**
	 * Opens the file and checks its timestamp before reading the full playlist; it returns null
	 * for stale, cancelled, missing or failed files and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.open(this, filename);
				// A cancelled open returns null and leaves the status at LOADING; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean isFresh = false;
					// The file counts as expired only when maxAgeMilliseconds is positive. With
					// the default of 86,400,000 ms and a file stamped 90,000,000 ms before now,
					// diff exceeds the limit and the result is STALE. A stamp later than now gives
					// a negative diff and also counts as expired.
					long diff = now - loader.timestamp;
					boolean expired = (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds));

					if (!expired) {
						isFresh = true;
					}

					if (!isFresh) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.load(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}
	/**
	 * Rejects a null playlist or a null or empty filename up front; success sets SAVED and
	 * broadcasts PLAYLIST_SAVED, and failure sets ERROR_SAVING and sends an error carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSaved(filename);
				} catch (IOException iE) {
					iE.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendError(filename, null);
		}
	}
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Receivers learn the kind of failure from the current status, so every caller sets the status
	 * before calling this.
	 */
	private void sendError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Updates this instance's status and persists it for readStatus; commit writes synchronously,
	 * so other readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts depend on this manager, which exists once onCreate has run; Android calls
		// onCreate before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone so that destroying the service does not
		// cut the save short; pending or running loads and expansions are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save requests
	 * never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancellation signal overrides the load result: the service-wide flag set
					// by a CANCEL intent, the loader's state, or the expander's state.
					boolean bad = false;
					if (cancelled) {
						bad = true;
					}
					else if (loader != null && loader.isCancelled()) {
						bad = true;
					}
					else if (expander != null && expander.isCancelled()) {
						bad = true;
					}
					if (bad) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					}
					else {
						// A null playlist without cancellation means the file was stale, missing
						// or failed; the status set in loadPlaylist is sent with the filename so
						// receivers can tell which.
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// These literal keys are the same strings as EXTRA_STATUS and
						// EXTRA_FILENAME.
						bIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
						bIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
				else {
					// An absent or empty filename is reported as ERROR_LOADING without trying to
					// open anything.
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = getCurrentPlaylist();
				String oldID = null;

				if (oldPlaylist != null) {
					oldID = oldPlaylist.id;

					// Each extra names a string-array resource, and the four arrays are passed
					// together to the expander; a missing extra yields 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRedID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// The save flag is read only when the filename is not empty; with an empty
					// filename it stays false.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the old playlist's id and name, and below
							// it also gets the old description, author, and created and modified
							// times.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesRedID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								expander.description = oldPlaylist.description;
								expander.created = oldPlaylist.created;
								expander.author = oldPlaylist.author;
								expander.modified = oldPlaylist.modified;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported before expanding started.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the new playlist before the current one is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
						// The save runs only after the new playlist has become current and been
						// broadcast, and it moves the status on to SAVED or ERROR_SAVING with its
						// own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendError(null, oldID);
					}
				} 
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist is called, so a rejected null playlist or
				// filename still goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
