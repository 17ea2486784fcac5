/*
 * Runs playlist load, expand and save jobs one queued intent at a time on the IntentService worker
 * thread, keeping the result in the static currentPlaylist that callers and AudioService share.
 * Each job moves through PlaylistStatus values via setStatus, which updates the volatile field and
 * also persists the name in SharedPreferences, so getStatus and its helpers can read progress from
 * any ContextWrapper. Results go out as local broadcasts whose actions start with getActionPrefix.
 * CANCEL is caught in onStartCommand on the main thread, and EXPAND and SAVE work on whatever an
 * earlier LOAD or setCurrentPlaylist stored.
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

public class Audio590219_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue
	 * drains; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
		
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.SylaTia.Audio590219.PlaylistManager", MODE_PRIVATE);
		// Reads the persisted value rather than the field, so no service instance is needed;
		// returns UNKNOWN when nothing was stored yet, and Enum.valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	    return status;
	}

	/**
	 * These helpers all go through getStatus, so a status written before the service stopped is
	 * still reported.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio590219_PlaylistManager.getStatus(contextWrapper);
	    return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio590219_PlaylistManager.getStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio590219_PlaylistManager.getStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Actions and broadcast actions share this prefix, but extra keys use the separate prefix
	 * com.SylaTia.PlaylistManager.extra.
	 */
	public static String getActionPrefix() {
		return "com.SylaTia.Audio590219.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio590219_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so any cached copy loads;
		// an intent without this extra gets the 86400000 ms default in onHandleIntent instead.
		long maxAgeMillisecs = 0;
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}
	
	public Audio590219_PlaylistManager() {
		super(Audio590219_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns null when the copy is stale, the file is missing, an IOException occurs, or the
	 * loader is cancelled or failed. In the cancelled case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before open, so the time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					// Example: maxAge 86400000 and a timestamp 90000000 ms ago give age 90000000,
					// which exceeds the maximum, so STALE and null; a timestamp in the future
					// gives a negative age and is stale too.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { // Is the cached copy stale?
						setStatus(PlaylistStatus.STALE);
					} else {
						// Deserialize the playlist here
						playlist = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel, so it can receive a playlist that is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all end in the
		// shared error tail below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		// setStatus must come before broadcastError, which copies the current status name into the
		// STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.SylaTia.Audio590219.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		// Sent only through LocalBroadcastManager, so receivers must register there;
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished loading (but not a save in progress) and expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one after another and would
            // see CANCEL only after the running job ends; the intent still goes to super and
            // reaches onHandleIntent, whose CANCEL branch does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (playlistExpander != null) playlistExpander.cancel();
            	// onDestroy then cancels any loader or expander that is still pending or running.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// LOADING is stored before the filename is checked, so a missing filename ends as
            	// ERROR_LOADING rather than staying LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
            	long maxAgeMillisecs = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Checked even after a successful load: a cancel during loading gives
            		// CANCELLED_LOADING, and the playlist is dropped without setting
            		// currentPlaylist.
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                    	return;
            		}
        			if (playlist != null) {
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Set before sending, so receivers that call getCurrentPlaylist see
        					// the new playlist.
        					currentPlaylist = playlist;
            				broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
    						broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					broadcastManager.sendBroadcast(broadcastIntent);
        				}
        			} else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// STATUS tells the receiver the reason: STALE, NOT_FOUND or ERROR_LOADING.
        				broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
        				broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
        			}
            	} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
                return;
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
        		if (currentPlaylist != null) {
                	// Captured before expanding so that error broadcasts report the playlist that
                	// was being expanded.
                	final String playlistId = currentPlaylist.id;
                	// A missing resource id defaults to 0, which getStringArray rejects with
                	// Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int typesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                    // A null fileName is not equal to the empty string, so with the flag set
                    // saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING; an
                    // empty name turns saving off.
                    final boolean saveAfterExpanding = 
                    		(!"".equals(fileName) 
                    				&& intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            		// Catches only a cancel seen before expansion starts; a cancel during expand
            		// shows up below through playlistExpander.isCancelled.
            		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, currentPlaylist.id);
            			return;
            		} else {
            			final Resources r = getResources();
            			if (r != null) {
                    		final String[] files = r.getStringArray(filesResId);
                    		final String[] titles = r.getStringArray(titlesResId);
                    		final String[] descriptions = r.getStringArray(descriptionsResId);
                    		final String[] types = r.getStringArray(typesResId);
            				// id, name, source, description, category and options are copied from the
            				// current playlist so the expanded playlist keeps them.
            				playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
        					if (playlistExpander != null) {
        						playlistExpander.source = currentPlaylist.source;
        						playlistExpander.description = currentPlaylist.description;
        						playlistExpander.category = currentPlaylist.category;
        						playlistExpander.options = currentPlaylist.options;
        						// expand and build run on this worker thread while onStartCommand
        						// or onDestroy may call cancel on the same expander.
        						playlist = playlistExpander
        						.expand(files, titles, descriptions, types)
        						.build();
        					}
            			}
            		}

            		if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else {
            			if (playlist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                    		// AudioService receives the expanded playlist; currentPlaylist is
                    		// replaced below.
                    		AudioService.onPlaylistExpanded(playlist);
            				if (playlist != null) {
            					Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            					currentPlaylist = playlist;
           						broadcastIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            					broadcastManager.sendBroadcast(broadcastIntent);
            				}
            				// Saving runs after the EXPANDED broadcast, and its SAVED or
            				// ERROR_SAVING status then overwrites EXPANDED in preferences.
            				if (saveAfterExpanding) savePlaylist(playlist, fileName);
            			} else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, playlistId);
            			}
            		}
        		} else {
                    // Without a current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
        		return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// Set here as well as in savePlaylist, so isSavingOrExpanding turns true before
            	// savePlaylist checks its arguments.
            	setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
        		return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
	}
}
