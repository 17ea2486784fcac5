/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, then
 * reports each outcome through local broadcasts. Each request updates a status that is kept both
 * in a field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers without binding to the service. Expanding and saving start from the static
 * current playlist, which a successful load or a setCurrentPlaylist call must supply first. A
 * CANCEL request is acted on from the main thread in onStartCommand by flagging the volatile
 * fields that the worker thread checks.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605487065_71c59023ae_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name below, so receivers can match on one prefix;
	 * getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "com.SylaTia.Audioplayer_1605487065_71c59023ae.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read or marked cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile; it holds the loader of the most recent load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set from the main thread by a CANCEL request and not cleared anywhere in this class, so a
	 * LOAD or EXPAND still queued in this service instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and onDestroy
	 * reads it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String SHARED_PREFS_NAME = "com.SylaTia.Audioplayer_1605487065_71c59023ae.PlaylistManager";
	public static final String SHARED_PREF_STATUS_NAME = "STATUS";
	/**
	 * Static so it outlives a single service instance: an EXPAND or SAVE handled by a later
	 * instance still works on the playlist that an earlier LOAD broadcast.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1605487065_71c59023ae_PlaylistManager() {
		super("Audioplayer_1605487065_71c59023ae_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request for startService; the zero max age disables the staleness check in
	 * loadPlaylist, unlike the one-day default used when the extra is absent.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1605487065_71c59023ae_PlaylistManager.class);
		intent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no limit on the age of the loaded playlist
		return intent;
	}
	
	public static String getActionPrefix() {
		return Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Reads the status persisted by saveStatus and returns UNKNOWN when nothing has been stored
	 * yet; saveStatus writes enum names, which is the form valueOf expects.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1605487065_71c59023ae_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if((prefs != null) && prefs.contains(Audioplayer_1605487065_71c59023ae_PlaylistManager.SHARED_PREF_STATUS_NAME)) {
			result = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1605487065_71c59023ae_PlaylistManager.SHARED_PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1605487065_71c59023ae_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); // returns true until the playlist is fully expanded
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1605487065_71c59023ae_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Unlike isLoading, this counts SAVING as busy but not LOADING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1605487065_71c59023ae_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); // returns true until the playlist is fully expanded
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before the next broadcast goes
	 * out, and a receiver calling readStatus sees it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1605487065_71c59023ae_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Audioplayer_1605487065_71c59023ae_PlaylistManager.SHARED_PREF_STATUS_NAME, status);
	}
	
	/**
	 * Must be called after setStatus, because it copies the current status as the failure reason;
	 * the file name and playlist id are attached only when non-null, so receivers must allow
	 * either one to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1605487065_71c59023ae_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if(fileName != null) {
			broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1605487065_71c59023ae_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Requires both a playlist and a non-empty file name; otherwise nothing is written and the
	 * error path runs at once.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean playlistAllowsSave = (playlist != null);
		boolean fileNameAllowsSave = (fileName != null) && !"".equals(fileName);
		
		if(playlistAllowsSave && fileNameAllowsSave) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field while the status is SAVING, so onDestroy leaves this loader
			// alone instead of marking it cancelled.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if(this.playlistStore != null) {
				try {
					this.playlistStore.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(fileName);
				}
				catch(IOException ex) {
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fileName, null);
				}
			}
		}
		else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns null when opening was cancelled or failed, the playlist is stale or missing, or
	 * reading threw. On cancel the status stays LOADING for the caller to settle.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		
		if(this.playlistStore != null) {
			try {
				// The start time is taken before opening, so the time spent opening does not add
				// to the measured age.
				long startTime = System.currentTimeMillis();
				this.playlistStore.open(this, fileName);
				
				if(!this.playlistStore.isCancelled()) { // don't try to read from stream if it was cancelled
					if(!this.playlistStore.hasFailed()) {
						long ageOfPlaylistMillis = startTime - this.playlistStore.timestamp; // get the age of the loaded playlist
						
						// Example: with the default one-day limit of 86,400,000 ms and a playlist
						// stamped one hour before the start, the age is 3,600,000, so it loads as
						// FRESH; a stamp two days old, or one later than the start (negative age),
						// gives STALE; a limit of zero or less skips the check.
						if((maxAgeMillis <= 0) || ((ageOfPlaylistMillis >= 0) && (ageOfPlaylistMillis <= maxAgeMillis))) { // if playlist is either fresh or there's no limit on its age...
							playlist = this.playlistStore.load(this);
							this.setStatus(PlaylistStatus.FRESH);
							// AudioService is told before this method returns, ahead of the LOADED
							// broadcast that onHandleIntent sends.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							this.setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException FNFe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sent when loading ended with no playlist and no cancellation; EXTRA_STATUS carries whatever
	 * status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1605487065_71c59023ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1605487065_71c59023ae_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is replaced before sending, so a receiver that calls
			// getCurrentPlaylist gets this playlist; a null playlist sends nothing and leaves the
			// current one unchanged.
			Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist = playlist; // set the new playlist as the currently active one
			broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id); // id of new playlist
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		// Follows the same pattern as the loaded broadcast but carries no file name; receivers
		// identify the result only by its playlist id.
		if(expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1605487065_71c59023ae_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist = expandedPlaylist; // set the expanded playlist as the currently active one
			broadcastIntent.putExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id); // id of expanded playlist
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and onCreate runs before any intent
		// is handled.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if(this.status != PlaylistStatus.SAVING) { // don't cancel a save
			// cancel loading
			if(this.playlistStore != null) {
				// Only a loader that is still pending or running is marked; a finished one is left
				// as it is.
				if(this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// cancel expanding
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	// this method does NOT run on the UI thread, so we can perform time-consuming operations here
	@Override
	protected void onHandleIntent(Intent intent) {		
		// IntentService delivers intents here one at a time in arrival order, so a new LOAD,
		// EXPAND or SAVE waits until the previous one returns.
		if(intent != null) {
			String action = intent.getAction();
			
			if(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // playlist max. age defaults to 1 day (86,400,000 millisecs)
				Playlist playlist = null;
				
				if((fileName != null) && !"".equals(fileName)) {
					playlist = this.loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation takes priority over any result and is detected through three
					// signals: the CANCEL flag, the loader state, and an expander left over from
					// an earlier EXPAND in this instance.
					if(this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if(playlist != null) {
						this.broadcastPlaylistLoaded(playlist, fileName);
					}
					else {
						this.broadcastPlaylistNotLoaded(fileName);
					}
				}
				else {
					// A null or empty name never reaches loadPlaylist; when the name is null the
					// error broadcast omits it.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local, so a setCurrentPlaylist call during the expansion does not
				// change which playlist is expanded; its id is kept for the error broadcasts.
				Playlist currentPlaylist = Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist;
				String unexpandedPlaylistId = null;
				
				if(currentPlaylist != null) {
					unexpandedPlaylistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a name other than the empty string; a null name
					// passes this test and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding =  intent.getBooleanExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
					Playlist expandedPlaylist = null;
					
					// A CANCEL that arrived before this request started ends it here, before any
					// resources are read.
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {
						Resources resources = this.getResources();
						
						if(resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							if(this.playlistExpander != null) {
								// The four resource ids name string arrays, which are passed to
								// expand in this order: files, titles, descriptions, track types.
								String[] allFileNames = resources.getStringArray(filesResId);
								String[] allTitles = resources.getStringArray(titlesResId);
								String[] allDescriptions = resources.getStringArray(descriptionsResId);
								String[] allTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Copied so the expanded playlist keeps the current category,
								// repeat mode, description and shuffle mode.
								this.playlistExpander.category = currentPlaylist.category;
								this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								
								expandedPlaylist = this.playlistExpander.expand(allFileNames, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					
					// A cancelled expander is reported as cancelled even if build still returned a
					// playlist.
					if((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylistId);
					}
					else if(expandedPlaylist != null) { // playlist was successfully expanded
						// Order matters: the status is EXPANDED before AudioService and receivers
						// are told, and the optional save afterwards moves the status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						this.broadcastPlaylistExpanded(expandedPlaylist); // pass the new expanded playlist back to the app
						
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						// Reached when resources were unavailable or the expansion produced no
						// playlist.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so no id is included.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_SAVE.equals(action)) {
				// The current playlist is saved as it stands; if there is none, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(Audioplayer_1605487065_71c59023ae_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audioplayer_1605487065_71c59023ae_PlaylistManager.currentPlaylist, fileName);
			}
			else if(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in the onStartCommand() method instead
			}
		}
	}
	
	// runs on UI thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			// This runs before the intent is queued, so CANCEL takes effect while a long request
			// is still running in onHandleIntent, instead of waiting behind it.
			if(Audioplayer_1605487065_71c59023ae_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// set flag to indicate loading/expanding should be cancelled
				this.cancelled = true;
					
				// cancel loading
				if(this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel expanding
				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
					
				this.stopSelf(); // stop the service
			}
		}
		
		// Every intent, CANCEL included, is passed to the superclass, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
