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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach an operation already running; the
 * shared fields are volatile for that reason.
 */
public class Audio590150_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.SylaTia.Audio590150.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.SylaTia.Audio590150.PlaylistManager";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE both work on whatever was
	 * loaded or expanded last.
	 */
	private static Playlist loadedPlaylist = null;

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a playlist manager intent with a load action. 
	 * @param context Context information. 
	 * @param filename The name of the source file.
	 * @return A load playlist intent.
	 */
	static Intent loadIntent(Context context, String filename){
		// A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent would
		// default to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio590150_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file. 
	 * @param filename The name of the source file.
	 * @param maxAgeMilliSecs Maximum age of the playlist in milliseconds.
	 * <p>If &le; 0 then any age will do.
	 * @return A Playlist or null. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// Taken before the load, so the time the load itself takes doesn't count toward
				// the age.
				long curTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()||loader.hasFailed()){
					// A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
					if (loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}else{
					//loaded => decide whether the age is OK
					//note: age<0 shouldn't happen, but if it does then file is bad 
					long age = curTime - loader.timestamp;
					// Example: saved 2 hours ago with maxAge 86,400,000 (one day) is FRESH; saved
					// 25 hours ago is STALE. With maxAge > 0, a negative age is also STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)){
						//OK => return the Playlist
						Playlist playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}else{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Gets the current playlist status. 
	 * @param context The current context.
	 * @return The playlist status value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		// Returns UNKNOWN when nothing has been stored yet. The stored string must be a
		// PlaylistStatus constant name, as saveStatus writes it; any other value makes valueOf
		// throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null){
			String key = "STATUS";
			if (settings.contains(key)){
				status = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Does exactly what it says in the method name. No time for waffling. 
	 * @return The action prefix string. 
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}			

	/**
	 * Sets the playlist field to the current playlist. 
	 * @param playlist The current playlist. 
	 */
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error
		// broadcast.
		if (playlist!=null&&filename!=null&&!"".equals(filename)){
			// SAVING is set first so that onDestroy lets this save finish instead of cancelling
			// it.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Sets the status field to indicate the status of the current 
	 * playlist operation and saves it in a preference. 
	 * @param status The current playlist operation status. 
	 */
	private void setStatus(PlaylistStatus status){
		// The field is set before it is persisted because broadcastError reads this field for
		// EXTRA_STATUS.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null){
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null){
    			editor.putString(key, status.name());
    			// commit() writes synchronously, so a getStatus call made right after this sees
    			// the new value.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Broadcasts the Playlist Manager error message. 
	 * @param filename The source file name of the possible playlist. 
	 * @param playlistId The playlist id of the possible playlist. 
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first; this broadcast reports whatever status is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		// Reads the persisted status, so this works from any context, even without a service
		// instance.
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently loading or expanding. 
	 * @param context The given context wrapper object.
	 * @return true or false as appropriate.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus curStatus = getStatus(context);
		return (curStatus==PlaylistStatus.LOADING || curStatus==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if currently saving or expanding. 
	 * @param context The given context wrapper object.
	 * @return true or false as appropriate.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus curStatus = getStatus(context);
		return (curStatus==PlaylistStatus.SAVING || curStatus==PlaylistStatus.EXPANDING);
	}

	public Audio590150_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio590150_PlaylistManager");
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set here because every broadcast uses it, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy(){
		//a running save is left to complete; other loader and expander work is cancelled
		if (status!=PlaylistStatus.SAVING&&loader!=null&&(loader.isPending()||loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander!=null&&(expander.isPending()||expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			//LOAD: loads the playlist in the given file
			if (ACTION_LOAD.equals(action)){
				// Set first so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms. loadIntent always supplies 0, so this default
				// only applies to intents built elsewhere.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);//1 day in msec
				if (filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation can arrive through the flag set in onStartCommand or through
					// the loader's or expander's own state.
					if (!this.cancelled 
							&& (loader==null || !loader.isCancelled())
							&& (expander==null || !expander.isCancelled())){
						if (playlist != null){
							if (playlist != null){
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers can read it
								// through getLoadedPlaylist.
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}else{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why loading failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			//EXPAND: expands the loaded playlist and broadcasts it when expansion is complete. 
			}else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded or expanded by this process.
				Playlist base = getLoadedPlaylist();
				if (base != null){
					String id = base.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, so getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saving = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist playlist = null;
					// The cancel flag stays set for the life of this instance, so a later EXPAND
					// handled by it is reported as cancelled.
					if (this.cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null){
						Resources resources = this.getResources();
						if (resources != null){
							this.expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (this.expander != null){
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								// The expanded playlist keeps the base playlist's metadata.
								expander.name = base.name;
								expander.category = base.category;
								expander.author = base.author;
								expander.description = base.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any playlist it returned.
					if (this.expander!=null&&this.expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the base playlist, so a later SAVE writes the expanded
							// playlist.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The status then moves on from EXPANDED to SAVING, and finally to SAVED
						// or ERROR_SAVING.
						if (saving){
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			//SAVE
			}else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist base = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently loaded; if nothing is, this ends in ERROR_SAVING.
				savePlaylist(base, filename);
			//CANCEL
			}else if (ACTION_CANCEL.equals(action)){
				//Do nothing: cancelling is handled in onStartCommand(). 
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// Runs on the main thread before the intent is queued, so a running load or
				// expansion is stopped at once instead of finishing first.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed on, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
