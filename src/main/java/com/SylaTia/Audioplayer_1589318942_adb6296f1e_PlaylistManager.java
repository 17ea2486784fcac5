/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so the static getStatus helpers can report progress to other
 * components. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. A loaded or expanded playlist becomes the static current playlist. CANCEL is acted on in
 * onStartCommand, before queuing, so it can flag a loader or expander that is already running.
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

public class Audioplayer_1589318942_adb6296f1e_PlaylistManager extends IntentService {
	/**
	 * Shared through the static getter and setter. LOAD and EXPAND replace it only on success, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not reset anywhere here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	public Audioplayer_1589318942_adb6296f1e_PlaylistManager() {
		super("Audioplayer_1589318942_adb6296f1e_PlaylistManager");
	}
	/**
	 * Reads the persisted value, so it works from any ContextWrapper, and returns UNKNOWN when the
	 * key was never written; valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; when this extra is
	 * absent, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.LOAD", null, context, Audioplayer_1589318942_adb6296f1e_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	public static String getActionPrefix() {
		return "com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without touching storage. Otherwise a new loader wrapping the playlist writes it,
	 * ending in SAVED plus PLAYLIST_SAVED, or in ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is updated first because broadcastError reads this.status, so the broadcast
	 * reports the same value that is persisted.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void broadcastSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(
			"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.broadcast.PLAYLIST_SAVED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences(
			"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status name is always included; filename and playlist id are added only when non-null,
	 * so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(
			"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Returns null when the load is cancelled, fails, is stale or is not found. Every case except
	 * a cancel reported by the loader also records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			long currentTimeMillis;
			long age;
			try {
				// The clock is read before open, so time spent opening does not count toward the
				// age. Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before this
				// reading, age is 3600000 and loading goes ahead; a timestamp later than the
				// reading gives a negative age and STALE.
				currentTimeMillis = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled loader leaves the status at LOADING, which onHandleIntent then
				// replaces with CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// a non-positive maximum age accepts a playlist of any age
				age = currentTimeMillis - this.loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running loader is flagged by setting
		// its state directly, while the expander is stopped through cancel().
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so getStatus reports it
				// while the request is under way.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
					"com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Any cancel signal overrides the result, so even a playlist that loaded is
				// discarded and reported as CANCELLED_LOADING through the ERROR broadcast.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Failures recorded by loadPlaylist, such as NOT_FOUND or STALE, are sent
						// as PLAYLIST_NOT_LOADED with the status name, not as ERROR.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;				
			}
			if ("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; without one it ends in ERROR_EXPANDING
				// with an error broadcast carrying neither filename nor id.
				final Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					int filesResId = intent.getIntExtra(
						"com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					int titlesResId = intent.getIntExtra(
							"com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
						0
							);
					int descriptionsResId = intent.getIntExtra(
							"com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
							);
					int trackTypesResId =
							intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
							);
					final String filename =
							intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to the empty string, so save then follows the
					// extra alone, and savePlaylist turns the null name into ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
						intent
							.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion started skips the work and returns
					// here.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the old id and name, and the lines below copy
								// author, artwork, description and category, so the expanded
								// playlist keeps them.
								this.expander =
										new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles =
											resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
											resources.getStringArray(trackTypesResId);
									this.expander.author = oldPlaylist.author;
									this.expander.artwork = oldPlaylist.artwork;
									this.expander.description = oldPlaylist.description;
									this.expander.category = oldPlaylist.category;
									newPlaylist =
											this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel that arrives during expansion
					// discards newPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}					
					if (newPlaylist != null) {
						// EXPANDED is recorded and broadcast before any save; with
						// SAVE_AFTER_EXPANDING, the status then moves on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if ("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.SAVE".equals(action)) {
				// Writes the static current playlist; if it is null, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"));
				return;
			}
			// The CANCEL intent still reaches this queue after onStartCommand has acted on it, so
			// nothing more is done here.
			if ("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if ("com.SylaTia.Audioplayer_1589318942_adb6296f1e.PlaylistManager.action.CANCEL".equals(action)) {
					this.cancelled = true;
					if (this.loader != null) {
						this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (this.expander != null) {
						this.expander.cancel();
					}
					stopSelf();
					return super.onStartCommand(intent, flags, startId);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
