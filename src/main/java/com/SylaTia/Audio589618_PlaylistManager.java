/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and, when it is fresh enough, hands the result to AudioService and keeps
 * it in the static sharedPlaylist. An expand builds a new playlist from that stored one plus four
 * string-array resources, and a save writes the stored playlist to a file. Each step is recorded
 * by setStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can read progress without a service instance. A cancel intent
 * is acted on in onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Audio589618_PlaylistManager extends IntentService {
	 // -------------------- Constants -------------------- //

    private static final String ACTION_BASE =  "com.SylaTia.Audio589618.PlaylistManager.";
    /**
     * Every outgoing broadcast action is ACTION_BASE plus "broadcast." plus a name, and
     * getActionPrefix hands ACTION_BASE to callers that need these action strings.
     */
    private static final String ACTION_BASE_BROADCAST = ACTION_BASE + "broadcast.";
    private static final String STATUS_PREFS_NAME = "com.SylaTia.Audio589618.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BASE_BROADCAST + "ERROR";
    private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key inside the STATUS_PREFS_NAME preferences file under which setStatus stores the status
     * name and getStatus reads it back.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    // ------------------- Statics/Globals --------------- //
    
    // The playlist that has been loaded or expanded.
    private static Playlist sharedPlaylist;
    
    // Broadcaster for LocalBroadcast
    private LocalBroadcastManager broadcaster;

    /**
     * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander of the latest expand so a cancel or onDestroy can call cancel on it while
     * expand runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio589618_PlaylistManager() {
        super("Audio589618_PlaylistManager");
    }

    /**
     * Create an Intent which will launch the PlaylistManager with action "load" and the specified filename.
     * @param fileName The name of the file that contains a playlist.
     * @return The intent that can be sent to the PlaylistManger's startService() method.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist skip the age check, so a playlist loaded from this
        // intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /**
     * Reads the persisted status rather than a field, so it answers without a running service; it
     * is also true while expanding.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING too, since an expand may end in a save when the save flag and a file
     * name are given.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone when the status is SAVING, because savePlaylist stores its
        // saving loader in the same field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so a load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day; createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name is reported as a loading error without touching the loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,  null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel that arrived during the load discards even a loaded playlist.
                    // loadPlaylist has already passed that playlist to AudioService.onPlaylistLoaded
                    // by then.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    	if (playlist != null) {
                    		// Broadcast a local PLAYLIST_LOADED message that we received a playlist.
                    		if (playlist != null) {
                    	        Intent broadcastIntent = new Intent();
                    	        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED); // The action for local broadcasting to a receiver.
                    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	        // Stored before the broadcast is sent, so a receiver that calls
                    	        // getCurrentPlaylist sees the new playlist.
                    	        sharedPlaylist = playlist;
                    	        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	        broadcaster.sendBroadcast(broadcastIntent);
                    		}
                    	} else {
                            // Broadcast a local PLAYLIST_NOT_LOADED message.
                    		Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                		// Reached, for example, when loader.open stops because of a cancel:
                		// loadPlaylist returns null with the status still LOADING, and this
                		// replaces it with CANCELLED_LOADING.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,  null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD, an earlier EXPAND or setCurrentPlaylist last
                // stored; with nothing stored it ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                	String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and that 0 is
                    // passed to getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING; an empty name turns the
                    // save off.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // Kept in the field so a cancel or onDestroy can stop it during
                            // expand.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
	                            // Read the string array resources.
	                            String[] mediaFiles = res.getStringArray(filesResId);
	                            String[] mediaTitles = res.getStringArray(titlesResId);
	                            String[] mediaDescriptions = res.getStringArray(descriptionResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	
	                            // Copy the playlist's properties to the expander.
	                            expander.description = sourcePlaylist.description;
	                            expander.info = sourcePlaylist.info;
	                            expander.category = sourcePlaylist.category;
	                            expander.artwork = sourcePlaylist.artwork;
	                            
	                            // The four arrays are passed in this order: files, titles,
	                            // descriptions, track types.
	                            Playlist expandedPlaylist = expander.expand(mediaFiles, mediaTitles, mediaDescriptions, trackTypes).build();
	                            playlist = expandedPlaylist;
                            } else {
                            	playlist = null;
                            }
                        }
                    }

                    // Status can only be CANCELLED_EXPANDING here if the cancelled branch above
                    // set it, because EXPANDING was set at the start of this intent.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel before expansion has already been reported.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                        
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService gets the expanded playlist, not the source one.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
	                            // Broadcast a local PLAYLIST_EXPANDED message.
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED); // The action for local broadcasting to a receiver.
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Replaces the shared playlist with the expanded one, so a later
	                            // SAVE or EXPAND acts on the expanded playlist.
	                            sharedPlaylist = playlist;
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcaster.sendBroadcast(broadcastIntent);
                            }
                            
                            if (saveAfterExpanding) {
                                // Saves the expanded playlist, which is now also sharedPlaylist,
                                // and savePlaylist moves the status from EXPANDED to SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment; if nothing was loaded it is
                // null and the save is reported as ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After flagging the running work, the service is asked to stop, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued through the superclass; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age check; every other path returns null and leaves a status behind.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        final long currentTimeMillisecs = System.currentTimeMillis();
        // A new loader is stored in the field before open, so a cancel arriving during open can
        // mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            playlist = null;
        } else {
	        try {
	            loader.open(this,  fileName);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	                // Age is the time since the loader's timestamp: with a current time of
	                // 1,000,000 and a timestamp of 900,000 it is 100,000 ms, which is within the
	                // one-day limit.
	                long age = currentTimeMillisecs - loader.timestamp;
	                // Only fully load the playlist if it is not older than the maximum age (if one is given).
	                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
	                    playlist = loader.load(this);
	                    // If load throws an IOException, this line is skipped and the
	                    // status becomes ERROR_LOADING.
	                    setStatus(PlaylistStatus.FRESH);
	            		
	        			AudioService.onPlaylistLoaded(playlist);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                    playlist = null;
	                }
	            } else {
	                playlist = null;
	                // A cancelled loader that has not failed leaves the status at LOADING;
	                // onHandleIntent then reports CANCELLED_LOADING.
	                if (loader.hasFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            }
	        } catch (FileNotFoundException e) {
	            // Caught before IOException because FileNotFoundException is its subclass; this
	            // order gives a missing file its own NOT_FOUND status.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    
    
    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it saves
     * through a loader built from the playlist and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name,  null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, the one that onStartCommand and onDestroy inspect.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
	            try {
					loader.save(this, name);
	                setStatus(PlaylistStatus.SAVED);
	                // Broadcast a local PLAYLIST_SAVED message.
					broadcastPlaylistSaved(name);
	            } catch (IOException e) {
	            	e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(name, null);
	            }
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored value must be a PlaylistStatus
     * name, as putStatusPreference writes, for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field and the preferences together, so this instance and the static getStatus
     * readers agree.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatusPreference(STATUS_PREFERENCE, status);
    }

    private void putStatusPreference(String name, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message saying that the playlist has been saved.
     * @param fileName The name of the file that contains the saved playlist. 
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED); // The action for local broadcasting to a receiver.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The extras always include the current status; the file name and the playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR); // The action for local broadcasting to a receiver.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	/**
	 * The static outlives each service instance, so the playlist stays available after the
	 * IntentService stops.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;		
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
}
