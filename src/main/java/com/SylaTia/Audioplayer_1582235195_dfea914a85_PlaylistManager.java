/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file and
 * checks its age, ACTION_EXPAND rebuilds the current playlist from four string-array resources,
 * and ACTION_SAVE writes the current playlist to a file. Every status change is kept both in the
 * status field and in SharedPreferences, so the static getStatus helpers can report progress to
 * any component. Outcomes go out as local broadcasts, and AudioService is told of a loaded or
 * expanded playlist first. The static currentPlaylist links the actions: load and expand set it,
 * expand and save read it, so a load or setCurrentPlaylist must come first.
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

public class Audioplayer_1582235195_dfea914a85_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared by every instance of the service and by static callers; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also reuses this field for the loader that does the writing.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Kept in a field rather than a local so a cancel request arriving mid-expansion can reach it;
	 * it stays set after the EXPAND intent finishes.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report its name in
	 * EXTRA_STATUS, and onDestroy reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand paths check it to
	 * abandon or discard their result.
	 */
	private volatile boolean cancelled = false;

	public Audioplayer_1582235195_dfea914a85_PlaylistManager() {
		super("Audioplayer_1582235195_dfea914a85_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service. With a max age of 0, loadPlaylist's
	 * maxAgeMillisecs > 0 test fails and the file is loaded whatever its timestamp, whereas an
	 * intent without the extra falls back to the one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1582235195_dfea914a85_PlaylistManager.class);
		intent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // this is 0 so that it's 
																										// basically ignored

		return intent;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any Context without a reference to
	 * the running service. It returns UNKNOWN when the key was never written; a stored name is
	 * turned back into the enum with valueOf, which throws IllegalArgumentException for a name
	 * that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				Audioplayer_1582235195_dfea914a85_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(Audioplayer_1582235195_dfea914a85_PlaylistManager.PREF_PLAYLIST_STATUS)) {
				returnStatus = PlaylistStatus.valueOf(
						prefs.getString(Audioplayer_1582235195_dfea914a85_PlaylistManager.PREF_PLAYLIST_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnStatus;
	}

	/**
	 * True while a load or an expansion is the last recorded step; like the other helpers, it
	 * reflects the persisted status, not the service's live field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Same persisted-status check, for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)) {
			returnValue = true;
		}

		return returnValue;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.SylaTia.Audioplayer_1582235195_dfea914a85.PlaylistManager.";
	}

	/**
	 * Built by a static call during class initialisation; it must stay declared above the
	 * constants that append to it, since they are initialised in textual order and would otherwise
	 * read null.
	 */
	protected static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * Every outgoing broadcast action starts with this prefix, while incoming requests use
	 * ACTION_PREFIX followed by action.
	 */
	public static final String ACTION_BROADCAST_PREFIX = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use their own prefix, unrelated to ACTION_PREFIX, so senders and receivers must
	 * use these constants rather than build keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";
	/**
	 * Preference file and key shared by saveStatusPref and getStatus; changing either one strands
	 * any status already stored.
	 */
	private static final String PREFS_NAME = "com.SylaTia.Audioplayer_1582235195_dfea914a85.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because every broadcast helper relies on it being set before onHandleIntent
		// runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel anything that is still going on. If we're in the middle of a save, let it go.
	@Override
	public void onDestroy() {

		// The loader is stopped by writing its state directly, as in onStartCommand; the SAVING
		// test matters because savePlaylist puts its writer in the same fileLoader field.
		if ((status != PlaylistStatus.SAVING) &&
			(fileLoader != null) &&
			(fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled regardless of status.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so
		// the three actions never overlap within an instance; a null intent is ignored.
		if (intent != null) {

			final String action = intent.getAction();

			if (Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_LOAD.equals(action)) {

				// Status is set before the filename is checked, so a request with no name still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME);

				// Default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);

				// A null or empty filename ends as ERROR_LOADING, with an error broadcast that
				// carries no filename extra when the name is null.
				if ((filename != null) && (filename.equals("") == false)) {

					// Load the playlist and broadcast whether that worked.

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading, so a late cancel still wins: a loaded playlist is
					// dropped and CANCELLED_LOADING replaces FRESH. The expander test also counts
					// an expansion cancelled earlier in this service instance, since the field
					// keeps the last expander.
					if ((cancelled) ||
						((fileLoader != null) && fileLoader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
						return;

					}

					// Non-null only when loadPlaylist found the file fresh or skipped the age
					// test.
					if (playlist != null) {

						// The playlist is good and fresh, so cache it as the current playlist and broadcast that it got loaded.
						//
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// EXTRA_STATUS lets receivers tell failures apart, for example STALE,
						// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}

			} else if (Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_EXPAND.equals(action)) {

				// Expansion works on the playlist last stored in currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once into a local, so a setCurrentPlaylist call from another thread cannot
				// swap the playlist partway through.
				final Playlist thecurrentPlaylist = currentPlaylist;
				String playlistId = null;

				// If there's a current playlist, then get expanding. Otherwise there's no telling what's gone wrong, so
				// error out.
				//
				if (thecurrentPlaylist != null) {

					playlistId = thecurrentPlaylist.id;
					boolean saveAfterExpanding = false;

					// Resource IDs of the string arrays the expanded playlist is built from.
					//
					final int filesResId = intent
							.getIntExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME);

					// A missing filename still passes this test: "".equals(null) is false, so with
					// the flag set savePlaylist runs, rejects the null name and reports
					// ERROR_SAVING.
					saveAfterExpanding = !("".equals(saveFilename)) && (intent
							.getBooleanExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that came in before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thecurrentPlaylist.id);
						return;
					} else if (thecurrentPlaylist != null) {

						Resources resources = this.getResources();

						if (resources != null) {
							// A new expander is built for each request from the current playlist's
							// id and name, and it is stored in the field before the slow work so
							// onStartCommand can cancel it.
							expander = new Playlist.PlaylistExpander(thecurrentPlaylist.id, thecurrentPlaylist.name);

							if (expander != null) {

								final String[] files_stringArray = resources.getStringArray(filesResId);
								final String[] titles_stringArray = resources.getStringArray(titlesResId);
								final String[] descriptions_stringArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypes_stringArray = resources.getStringArray(trackTypesResId);

								// Copy most data from the current playlist into the new, expanded playlist and then expand it.
								expander.name = thecurrentPlaylist.name;
								expander.artwork = thecurrentPlaylist.artwork;
								expander.description = thecurrentPlaylist.description;
								expander.category = thecurrentPlaylist.category;
								// The four resource arrays are handed to expand, and build
								// produces the new playlist; the current playlist itself is only
								// read.
								playlist = expander.expand(files_stringArray,
										titles_stringArray,
										descriptions_stringArray,
										trackTypes_stringArray).build();
							}
						}

					} else {
						// Some kind of error. We should never be trying to expand the playlist without the playlist itself already
						// being there
					}

					// A cancel during expand discards the result even if build returned a
					// playlist, and the error reports the original playlist id.
					if ((expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						// AudioService receives the expanded playlist, and is called
						// before the static is replaced.
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the playlist that was expanded on to the audio service.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // first set the static, then send the broadcast
							broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// If we have been told to save here, then go ahead and do so.
						//
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the persisted status moves on
							// from EXPANDED to SAVED or ERROR_SAVING before this intent finishes.
							savePlaylist(playlist, saveFilename);
						}

					} else {
						// Reached when no playlist was built; the error carries the current
						// playlist's id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds when this intent is handled; with no
				// playlist or no filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * The cancel intent is still handed to super and queued, but onHandleIntent takes no action on
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here right away instead of being queued behind the current work.
		if ((intent != null) && Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service, which ends in onDestroy and its own
			// cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The only place status changes: the field and the stored preference are updated together so
	 * getStatus and the broadcasts agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(Audioplayer_1582235195_dfea914a85_PlaylistManager.PREF_PLAYLIST_STATUS, status);
	}

	// Loads the playlist and returns it, or null if it is stale, missing or could not be read.
	//
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {

		// The caller learns why null came back only from status: ERROR_LOADING, NOT_FOUND or
		// STALE, or still LOADING when the loader was cancelled.
		Playlist playlist = null;

		// A new loader for each call, placed in the field so a cancel or onDestroy can stop it.
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {

			try {

				// Taken before open, so time spent opening the file is not counted in its age.
				long now = System.currentTimeMillis();

				// A FileNotFoundException from open or load ends as NOT_FOUND, and any other
				// IOException as ERROR_LOADING; both leave the result null.
				fileLoader.open(this, filename);

				// Cancelled or failed loads return null. A failed load sets ERROR_LOADING.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					// A cancelled load leaves status at LOADING, and onHandleIntent then records
					// CANCELLED_LOADING.
					if (!fileLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					final long loadTime = fileLoader.timestamp;
					// Example: now 100,000,000 minus timestamp 10,000,000 gives 90,000,000, which
					// is over 86,400,000, so the playlist is STALE. A negative age, with timestamp
					// ahead of now, is also STALE.
					long ageMillisecs = now - loadTime;

					// A max age of zero or below skips the age test entirely, so the file is
					// loaded whatever its timestamp.
					if (maxAgeMillisecs > 0) {
						if ((ageMillisecs < 0) ||
							(ageMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {

							playlist = fileLoader.load(this);
							setStatus(PlaylistStatus.FRESH);

							// AudioService gets the playlist before onHandleIntent broadcasts
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {

						playlist = fileLoader.load(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist savePlaylist, String saveFilename) {

		// Needs a playlist and a non-empty filename; otherwise status goes straight to
		// ERROR_SAVING without passing through SAVING.
		if ((savePlaylist != null) && (saveFilename != null) && ("".equals(saveFilename) == false)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the field with a loader wrapping this playlist, so onDestroy sees it and,
			// while status is SAVING, leaves it to finish.
			fileLoader = new Playlist.PlaylistLoader(savePlaylist);

			if (fileLoader == null) {
				// Nothing to save with.
			} else {

				try {
					fileLoader.save(this, saveFilename);

					// SAVED is stored before the broadcast, so a receiver calling getStatus reads
					// SAVED.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that the save worked
					broadcastPlaylistSaved(saveFilename);

				} catch (IOException e) {
					e.printStackTrace();
					// The error broadcast reads status, so ERROR_SAVING must be set before
					// broadcastError is called.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename);
		}
	}

	/**
	 * Stores the enum's name so getStatus can restore it with valueOf; commit writes
	 * synchronously, so the value is stored before the next step runs.
	 */
	private void saveStatusPref(String prefkey, PlaylistStatus prefValue) {
		SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1582235195_dfea914a85_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefkey, prefValue.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}

	/**
	 * Reports whatever status was last set, so callers set the error status first; the filename
	 * and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent only after a successful save, carrying the filename that was written.
	 */
	private void broadcastPlaylistSaved(String saveFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1582235195_dfea914a85_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1582235195_dfea914a85_PlaylistManager.EXTRA_FILENAME, saveFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
