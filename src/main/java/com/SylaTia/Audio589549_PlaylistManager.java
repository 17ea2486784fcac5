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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach a request that is already running. Each
 * status change is also written to shared preferences so other components can read it through
 * readStatus.
 */
public class Audio589549_PlaylistManager extends IntentService {
	/** name of the shared preferences that hold the status. */
	private static final String PREFS_NAME = "com.SylaTia.Audio589549.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.SylaTia.Audio589549.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.SylaTia.Audio589549.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.SylaTia.Audio589549.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.SylaTia.Audio589549.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SylaTia.Audio589549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.SylaTia.Audio589549.PlaylistManager.broadcast.ERROR";
	
	/** extra for getting filename. */
	private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	
	/** extra for getting status. */
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	
	/** extra for getting playlist id. */
	private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	
	/** extra for getting file resource id. */
	private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";

	/** extra for getting titles resource id. */
	private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";

	/** extra for getting descriptions resource id. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** extra for getting track types resource id. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 
	 * Extra for getting flag that indicates whether
	 *  the expanded playlist should be saved or not. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * extra for getting max age of a loaded playlist. 
	 * Default is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** preference key for the status of this service. */
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives one service instance and other components can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so after one CANCEL every later request handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/** class that handles expanding a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	public Audio589549_PlaylistManager() {
		super("Audio589549_PlaylistManager");
	}
	
	/**
	 * creates intent to load playlist from file.
	 * 
	 * @param context context to create intent.
	 * @param filename full path of file to use for loading playlist.
	 * 
	 * @return {@link Intent} to start this service.
	 *
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio589549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		/* a max age of 0 ignores the age of the file. */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * load playlist 
	 * 
	 * @param filename full path of file (name and path) to load the playlist from.
	 * @param maxAgeMillisecs max age of playlist before it becomes stale, in milliseconds.
	 * @return on success, tries to return {@link Playlist} loaded from file. Returns null on
	 * failure or if file is stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();		
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load, so the age is measured from when loading began.
			final long nowMillisecs = System.currentTimeMillis();
			loader.open(this, filename);
			// A failure sets ERROR_LOADING; a cancel returns without changing status, and the
			// caller decides between a cancelled and a not-loaded result.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With the default max age of 86400000 ms, a timestamp 25 hours (90000000 ms) old is
			// stale. A timestamp in the future gives a negative age and is stale too.
			final long ageMillisecs = nowMillisecs - loader.timestamp;
			// A max age of 0 or less skips the age check entirely.
			if (maxAgeMillisecs > 0) {
				if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.load(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller broadcasts the loaded playlist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component. It returns UNKNOWN
	 * when nothing is stored yet. A stored name that matches no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE
			);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * gets action prefix for the action that this service handles.
	 * 
	 * @return action prefix.
	 */
	public static String getActionPrefix() {
		// Every ACTION_ constant begins with this prefix; for example, PREFS_NAME + ".action.LOAD"
		// equals ACTION_LOAD.
		return PREFS_NAME + ".";
	}
	
	/**
	 * sets current playlist.
	 * 
	 * @param playlist current playlist. May be set to null.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or when storing throws
	 * IOException, status becomes ERROR_SAVING and an error is broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus from another component sees the new value
		// once this returns.
		storeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus(final String prefKey, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * gets current playlist.
	 * 
	 * @return reference to current playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they need no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		/* default to not expanding. */
		boolean expanding = false;
		
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		/* default to not-loading or not-expanding. */
		boolean loadingOrExpanding = false;
		
		final PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		/* default to not-saving or not-expanding. */
		boolean savingOrExpanding = false;
		
		final PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		
		/* handle case where loads didn't complete. */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours. createLoadIntent always passes 0, which disables
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so a CANCEL that arrived mid-load wins over whatever
					// loadPlaylist returned.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was loaded, such as STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the currently loaded playlist; with none loaded the request ends as
				// ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// All four resource ids must be supplied. A missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;
					
					/* 
					 * check again for cancelled, since could have 
					 * been cancelled while this being posted.  
					 */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptionList = resources.getStringArray(descriptionsResId);
								final String[] trackTypeList = resources.getStringArray(trackTypesResId); 
								
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork; 
								expander.order = playlist.order;
								
								expandedPlaylist = expander.expand(filenames, 
										titles, 
										descriptionList, 
										trackTypeList).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio589549_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so both see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens only after a successful expansion.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}  else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* do nothing. Handled by onStartCommand() */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancelling here reaches the
		// request the worker thread is handling now.
		if (intent != null) {
			final String action = intent.getAction();
			
			/* 
			 * handle case where cancel requested. 
			 * If loading or saving playlist, then cancel the loader.
			 */
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still running.
				this.stopSelf();
			} 
		}
		
		// Also queues CANCEL itself, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
