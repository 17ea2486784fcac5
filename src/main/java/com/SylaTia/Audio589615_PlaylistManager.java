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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread, while CANCEL
 * acts at once from onStartCommand. Results go out as LocalBroadcastManager broadcasts, and the
 * status is also kept in shared preferences.
 */
public class Audio589615_PlaylistManager extends IntentService
{
	/**
	 * Built from getActionPrefix(), so these actions share one namespace with the broadcast
	 * actions and the preferences file name.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Preferences file name is the action prefix without its trailing dot
	private static final String PREF_NAME = getActionPrefix()
		.substring(0, getActionPrefix().length() - 1);
	// Preferences key under which the manager status is stored
	private static final String PREF_STATUS = "STATUS";

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads. A null
     * or empty filename ends in ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio589615_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the read is cancelled, fails or finds the playlist stale. On a cancelled
	 * read the status is left for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Kept in the field, not a local, so onStartCommand and onDestroy can cancel a read that
		// is in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long playlistAge = now - playlistLoader.timestamp;
					// With a max age of 86400000 ms (24 h), a playlist stamped 25 h ago has age
					// 90000000 and is STALE. A timestamp ahead of now gives a negative age and is
					// also STALE. A max age of 0 or less skips the check.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load reaches AudioService. A stale playlist is never
						// converted.
						AudioService.onPlaylistLoaded(result);	// Tell AudioService that a new playlist was loaded
					}
				}
				else if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status stored in preferences, so it gives the last value written even after the
	 * service has stopped. It is UNKNOWN only if nothing was ever stored. The stored string must
	 * be a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
    public Audio589615_PlaylistManager()
	{
        // The name is given to the IntentService worker thread.
        super("Audio589615_PlaylistManager");
    }

	/**
	 * The trailing dot must stay, because PREF_NAME drops the last character.
	 */
	public static String getActionPrefix()
	{
		return "com.SylaTia.Audio589615.PlaylistManager.";
	}

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Extra keys are literals and do not follow getActionPrefix(), so changing the prefix leaves
	 * them unchanged.
	 */
	static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Written on the worker thread and read on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a stopped service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Failure here broadcasts only the filename, with no playlist ID.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The same field holds the writer, and onDestroy does not cancel it while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit() writes before returning, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sends the current status field, so callers call setStatus first. Filename and ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// Broadcast the error status
		Intent intent = new Intent();

		// Set broadcast message Intent Action and add category
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());				// Add the error status to the broadcast Intent
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);				// Add the playlist filename to the broadcast Intent
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);			// Add the playlist ID to the broadcast Intent
		broadcastManager.sendBroadcast(intent);						// Send the broadcast Intent
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast needs it, and onCreate runs before any onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Not cancelled while saving, so the write held in playlistLoader is left running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent arrives, so a cancel reaches the job that is
		// running now instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
			String action = intent.getAction();

            // The default max age is 86400000 ms (24 h) when the extra is absent, and
            // createLoadIntent passes 0. The outcome is one of three broadcasts: ERROR for a
            // cancellation, PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED.
            if (ACTION_LOAD.equals(action))
			{
				// Set playlist manager status to LOADING
				setStatus(PlaylistStatus.LOADING);
				// Extract the playlist filename from the Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Extract the maximum acceptable playlist age from the Intent
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// See if a filename was supplied
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);			// Set playlist manager status to ERROR_LOADING
					broadcastError(filename, null);						// Broadcast the error
				}
				else
				{
					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAgeMilliSecs);	// Try to load the playlist
					// Check if the manager, the loader or the expander was cancelled
					if (cancelled
							|| playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled())
					{
						// Set playlist manager status to CANCELLED_LOADING
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast the cancellation as an error
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast the newly loaded playlist Intent
							Intent broadcast = new Intent();

							// Set broadcast message Intent Action and add category
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							// currentPlaylist is replaced before sending, so receivers calling
							// getCurrentPlaylist get this playlist.
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the playlist
							Audio589615_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);	// Add the playlist filename to the broadcast Intent
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	// Add the playlist ID to the broadcast Intent
							broadcastManager.sendBroadcast(broadcast);		// Send the broadcast Intent
						}
					}
					else
					{
						Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);	// Set broadcast message Intent action
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);		// Add category to broadcast message Intent
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());	// Add playlist loading status to broadcast message Intent
						broadcast.putExtra(EXTRA_FILENAME, filename);		// Add loaded filename to broadcast message Intent
						broadcastManager.sendBroadcast(broadcast);			// Send the broadcast message Intent
					}
				}
            }
			else if (ACTION_EXPAND.equals(action))
			{
				// Set playlist manager status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist to be expanded
				Playlist masterPlaylist = Audio589615_PlaylistManager.currentPlaylist;
				// EXPAND needs a playlist loaded earlier; without one it reports ERROR_EXPANDING
				// with no filename or ID.
				if (masterPlaylist != null)
				{
					// Get the resource IDs of the audio tracks, titles, descriptions, and types
					String masterPlaylistID = masterPlaylist.id;
					// All four must be valid string-array resource IDs. The default 0 makes
					// getStringArray throw.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// Has the expanding of a playlist been cancelled?
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	// Set playlist manager status to CANCELLED_EXPANDING
						broadcastError(null, masterPlaylist.id);		// Broadcast the cancellation as an error
						return;
					}
					else if (masterPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Create a new PlaylistExpander class instance for the playlist
							playlistExpander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
							if (playlistExpander != null)
							{
								// Get the audio tracks, titles, descriptions, and types resources
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(typesResID);
								// Initialize the playlist expander
								playlistExpander.description = masterPlaylist.description;
								// The expander takes the master's description, dates and version.
								playlistExpander.created = masterPlaylist.created;
								playlistExpander.version = masterPlaylist.version;
								playlistExpander.modified = masterPlaylist.modified;
								playlist = playlistExpander.expand(
										filenames, titles, descriptions, trackTypes).build();	// Build the expanded playlist from the track resources
							}
						}
					}

					// Has the expanding of a playlist been cancelled?
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Checked before the result, so a cancelled expansion never replaces
						// currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	// Set playlist manager status to CANCELLED_EXPANDING
						broadcastError(null, masterPlaylistID);			// Broadcast the cancellation as an error
					}
					else if (playlist != null)
					{
						// AudioService receives the expanded playlist. currentPlaylist becomes the
						// expanded one just below.
						setStatus(PlaylistStatus.EXPANDED);				// Set playlist manager status to EXPANDED
						// Tell the AudioService that the playlist has expanded
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// Broadcast the newly expanded playlist Intent
							Intent broadcast = new Intent();

							// Set broadcast message Intent Action and add category
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							// currentPlaylist is replaced before sending, so receivers see the
							// expanded playlist.
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the playlist
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, and the status moves on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);		// Set playlist manager status to ERROR_EXPANDING
						broadcastError(null, masterPlaylistID);			// Broadcast the error
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);	// Set playlist manager status to ERROR_EXPANDING
					broadcastError(null, null);					// Broadcast the error
				}
            }
			else if (ACTION_SAVE.equals(action))
			{
				// Set playlist manager status to SAVING
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING.
				savePlaylist(Audio589615_PlaylistManager.currentPlaylist, filename);
            }
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
            }
        }
    }
}
