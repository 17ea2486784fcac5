/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is recorded both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is... helpers. Load reads a file through
 * a Playlist.PlaylistLoader, rejects it when it is older than a max age, and stores the result in
 * the static currentPlaylist. Expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata and can save it afterwards, while save writes currentPlaylist to
 * a file. Results go out as local broadcasts, and a cancel intent is acted on in onStartCommand by
 * flagging the service and the active loader or expander and then stopping the service.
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

public class Audio589148_PlaylistManager extends IntentService {

	/**
	 * All action, broadcast and preference names derive from this prefix.
	 */
	private static final String ACTION_PREFIX = "com.SylaTia.Audio589148.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Extras use a different prefix from actions, so receivers must read them through these
	 * constants.
	 */
	static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing '.' of ACTION_PREFIX to form the preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance. Load and expand replace it, expand and
     * save read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread. It
     * is never reset, so once set it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last status written to preferences. broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio589148_PlaylistManager() {
		super("Audio589148_PlaylistManager");
	}

    /**
     * Creates an Intent that will load a playlist with the given filename.
     * @param context the context to associate with the created Intent
     * @param filename the name of the playlist file
     * @return an Intent object that can be used with <code>Context.startService()</code>
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check in loadPlaylist, whereas a missing extra
        // makes onHandleIntent default to one day (86400000 ms).
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio589148_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Opens the file, checks for cancellation, failure and age, and only then loads it. On success
     * it returns the playlist with status FRESH after notifying AudioService; otherwise it returns
     * null with status ERROR_LOADING, STALE or NOT_FOUND, or leaves LOADING in place when
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long pMaxAgeMillis) {
        Playlist result = null;

        PlaylistStatus stat;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed load returns null; a failure sets ERROR_LOADING, and
                // onHandleIntent then decides between cancelled and not loaded.
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A negative age (saved "in the future") counts as stale. Example: with a max age
                // of 86400000 and timestamp 90000000 ms ago, the playlist is STALE.
                long loadTime = now - loader.timestamp;
                // a non-positive max age accepts a playlist of any age
                if (pMaxAgeMillis > 0L && (loadTime < 0L || loadTime > pMaxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
                    return null;
                }
				result = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace. This catch must
                // come before IOException because FileNotFoundException is a subclass of it.
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(stat);
        }
        return result;
    }

	/**
	 * Returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio589148_PlaylistManager.currentPlaylist = pl;
		return;
	}

    /**
     * Null or empty inputs fail at once with ERROR_SAVING and an error broadcast. Otherwise status
     * moves to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an error
     * broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
            return;
        }
		setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a cancel arriving now reaches this saving loader,
        // although onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(pPlaylist);
        if (loader == null) {
			return;
		}
		try {
			loader.save(this, pFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(pFilename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
    }

    /**
     * Updates the field and the preference together, so broadcasts and cross-component polls
     * report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String pFilename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, pFilename);
        broadcastManager.sendBroadcast(i);
        return;
    }

	private void saveStatusPref(String pKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(pKey, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}

    /**
     * Sends the current status name, so callers call setStatus first. The filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) i.putExtra(EXTRA_FILENAME, pFilename);
		if (pPlaylistId != null) i.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        broadcastManager.sendBroadcast(i);
        return;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {

        // A loader that is saving is left running, while any other pending or running loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = pIntent
						.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day is rejected as STALE.
                final long maxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and overrides the result: a cancelled load
				// reports CANCELLED_LOADING through the error broadcast even if a playlist came
				// back.
				if (cancelled
					|| (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                    return;
                }
				if (pl != null) {
                    if (pl != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(i);
                    }
				} else {
					// playlist could not be loaded
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				return;
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist c = currentPlaylist;
				if (c == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plId = c.id;
				// A missing resource id extra defaults to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesArrayResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after expansion, but a null one does not, and
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfter = "".equals(filename) ? false
						: pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist pl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, c.id);
					return;
				} else if (c != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and name and copies
						// its description, artwork, category and author before the four arrays are
						// passed to expand.
						expander = new Playlist.PlaylistExpander(c.id, c.name);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesArrayResId);
							String[] titlesArray = res.getStringArray(titlesArrayResId);
							String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
							String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
							expander.description = c.description;
							expander.artwork = c.artwork;
							expander.category = c.category;
							expander.author = c.author;
							pl = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
				// A cancel that arrives during expansion overrides any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist pl; currentPlaylist is
					// replaced with pl only afterwards.
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs in the same worker call and moves status on from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(pl, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
				return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist c = currentPlaylist;
				final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(c, filename);
				return;
            } else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
