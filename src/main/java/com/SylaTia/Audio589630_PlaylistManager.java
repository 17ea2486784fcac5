/*
 * Runs playlist work off the main thread: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it. Each step's progress goes into a status
 * field that setStatus also writes to shared preferences. Outcomes go out as local broadcasts.
 * onHandleIntent takes queued intents one at a time on the worker thread and dispatches by action.
 * onStartCommand handles ACTION_CANCEL at once on the main thread, so the volatile cancel flag,
 * loader and expander fields are shared across the two threads. The static currentPlaylist is the
 * playlist that expand and save work on, and it outlives any single service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589630_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance and the static accessors share it; it is replaced only after an
	 * uncancelled load or a successful expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last stored by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Stays set after an expand finishes, so a later load in the same instance still checks its
	 * cancelled flag.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, by ACTION_CANCEL; once set, every later load or expand in this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio589630_PlaylistManager() {
		super("Audio589630_PlaylistManager");
	}

    // ACTIONS
	
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// BROADCAST MESSAGES
	
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with EXTRA_STATUS and EXTRA_FILENAME when an uncancelled load yields no playlist, for
	 * example STALE or NOT_FOUND.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED  = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus the filename and playlist id only when they are known.
	 */
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	
	// PARAMETERS

	static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or negative turns the staleness check off; if absent, onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename is empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four carry string-array resource ids for ACTION_EXPAND; each defaults to 0 when
	 * absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Passes a max age of 0, so a load started this way skips the staleness check and accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589630_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	

    /**
     * Returns a playlist only when the file opened, the loader neither failed nor was cancelled,
     * and the file is fresh; every other path returns null. In those cases the status is STALE,
     * ERROR_LOADING or NOT_FOUND, or it stays LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			PlaylistStatus saveStatus = null;
			
			try {
				// Taken before open, so the age is measured from the start of this load.
				final long now = System.currentTimeMillis();

				loader.open(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means timestamp is later than now; such a file counts as
					// stale.
					final long ageMillis = (now - loader.timestamp);

					// Check the age before building the Playlist object.
					final boolean isStale = maxAgeMillis > 0 && 
						(ageMillis < 0L || ageMillis > maxAgeMillis);

					// Example: with maxAgeMillis 86400000 and a timestamp two days back, ageMillis
					// is 172800000, which exceeds the limit, so the file is STALE and is never
					// built.
					if(isStale) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist if it isn't too old.
						playlist = loader.load(this);
						// Reached only if load returned; an IOException from load lands in the
						// catch and ends as ERROR_LOADING.
						this.setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}

				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; in the other order this
				// catch could never run.
				saveStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only set a status here if loading failed.
			if(saveStatus != null) {
				this.setStatus(saveStatus);
			}			
		}
		
		return playlist;
	}

	/**
	 * Lets code without a service instance see progress; returns UNKNOWN when nothing is stored.
	 * valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must be the same preferences name that storeStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences("com.SylaTia.Audio589630.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null) {
			final String statusKey = "STATUS";
			
			if(prefs.contains(statusKey)) {
				String statusString = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}			
		}
		
		return result;
    }

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * these constants.
	 */
	public static String getActionPrefix() {
		return "com.SylaTia.Audio589630.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist val) {
		currentPlaylist = val;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early, so the tail below runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader; while the status is SAVING, onDestroy leaves this one
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}

		// If we make it here, saving failed.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case the broadcast omits it.
		this.broadcastError(filename, null);
	}
    
    /**
     * Writes both the field and the preferences, so the static is... queries in other components
     * see every transition.
     */
    private void setStatus(PlaylistStatus val) {
		this.status = val;
		this.storeStatus("STATUS", val);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}
    
    private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.SylaTia.Audio589630.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, which is acceptable because callers
				// run on the worker thread.
				editor.commit();
			}
		}
	}

    /**
     * Copies the current status into the broadcast, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);			
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);			
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);			
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);			
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcasts reach only receivers in this app's process.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save under way is not marked cancelled.
		if(this.status != PlaylistStatus.SAVING && 
			this.loader != null && 
			(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(this.expander != null &&
			(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Called on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				// An empty or missing filename is reported as ERROR_LOADING without touching
				// storage.
				if(filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins even when a playlist was returned and already passed to
					// AudioService; currentPlaylist is then left unchanged. A cancelled expander
					// from an earlier expand also counts.
					if(this.cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// If their flags are set, we've been cancelled.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();

							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent i = new Intent();

						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(i);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The local shadows the static field and holds a snapshot for the rest of this
				// branch.
				Playlist currentPlaylist = Audio589630_PlaylistManager.getCurrentPlaylist();
				String currentPlaylistId = null;
				
				if(currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, since "".equals(null) is
					// false; savePlaylist then rejects it.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Cancelled before starting, so no resources are read.
					if(this.cancelled) {
						// Don't start if we've already been cancelled.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, currentPlaylist.id);
					} else if(currentPlaylist != null) {
						// Get our resources.
						Resources resources = this.getResources();
						
						if(resources != null) {
							// Starts from the current playlist's id and name, and the copied
							// description, folder, category and options carry over into the built
							// playlist.
							this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);

							if(this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								
								String[] titles = resources.getStringArray(titlesResId);
								
								String[] descriptions = resources.getStringArray(descriptionsResId);
								
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Pass in current values for description, folder, category, and options.
								this.expander.description = currentPlaylist.description;
								this.expander.folder = currentPlaylist.folder;
								this.expander.category = currentPlaylist.category;
								this.expander.options = currentPlaylist.options;
								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Avoids a second error broadcast for a cancel already reported above.
					if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before starting.
					} else if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					} else {
						// Everything is okay up to now.
						if(playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null) {
								Intent i = new Intent();

								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio589630_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								this.broadcastManager.sendBroadcast(i);
							}
							
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							if(saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentPlaylistId);
						}

					}
				} else {
					// With no current playlist there is neither filename nor id to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the shared static playlist; if none was set, the save ends as
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, we'll handle it in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
	 * worker is busy. super still queues the intent, and onHandleIntent treats ACTION_CANCEL as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
