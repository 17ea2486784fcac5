/*
 * Runs playlist work on the IntentService worker thread, one request at a time. Load requests read
 * a playlist file and can reject it by age. Expand requests build a fuller playlist from four
 * resource string arrays. Save requests write the current playlist to a file. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * read it from any Context, and results go out as local broadcasts. The static currentPlaylist
 * links the steps, so expand and save need an earlier load or setCurrentPlaylist call; cancel
 * requests are handled on the main thread in onStartCommand.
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

public class Audio590127_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.SylaTia.Audio590127.PlaylistManager.";
	/**
	 * Preferences file written by putStatus and read by the static getStatus, so the status
	 * outlives the service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.SylaTia.Audio590127.PlaylistManager";
	
    /**
     * These actions are dispatched in onHandleIntent, but ACTION_CANCEL only takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcast Intents:
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * ERROR always carries the STATUS extra, plus FILENAME or PLAYLIST_ID when they are not null.
     */
    public static final String ERROR = PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ends with no playlist and no cancel, so STATUS then holds STALE, NOT_FOUND
     * or ERROR_LOADING, or LOADING if open() set neither cancelled nor failed.
     */
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras attached to broadcast Intents:
    public static final String FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME"; // string
	/**
	 * The value is put as status.name(), a String, so receivers need PlaylistStatus.valueOf to get
	 * the enum back.
	 */
	public static final String STATUS = "com.SylaTia.PlaylistManager.extra.STATUS"; // PlaylistStatus
    public static final String PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID"; // string

    // Extras attached to ACTION_LOAD intent:
    public static final String MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long

    // Extras attached to ACTION_EXPAND intent:
	public static final String FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";  // int
	/**
	 * Each resource id extra defaults to 0 when absent, and all four arrays are read in
	 * onHandleIntent.
	 */
	public static final String TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID"; // int
	public static final String DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
	public static final String TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
	/**
	 * Only read when FILENAME is not the empty string; the save then uses FILENAME from the same
	 * intent.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean

	/**
	 * Key under which setStatus stores the status name.
	 */
	private static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Static, so it stays set across service instances while the process lives, and the static
	 * getter and setter can reach it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader used for both loading and saving; onStartCommand and onDestroy set its state to
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand, then checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent addressed to this service class.
		final Intent loadIntent = new Intent(Audio590127_PlaylistManager.ACTION_LOAD, null, context, Audio590127_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, filename);
		// A max age of 0 turns the age check off, unlike the one-day default used when the extra
		// is absent.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0l); // Don't check the age whan loading from a file
		return loadIntent;
	}

	/**
	 * Returns a playlist only when open() is neither cancelled nor failed and the age passes;
	 * otherwise it returns null with the status already set. Example: maxAgeMillis 86,400,000 with
	 * a timestamp 90,000,000 ms before now gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
			try
			{
				// Taken before open(), so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// If open() was cancelled and did not fail, no status is set here and null is
				// returned; onHandleIntent then reports CANCELLED_LOADING.
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
				{
					final long playlistAge = now - playlistFile.timestamp;
					// A timestamp in the future gives a negative age, which is treated as stale
					// unless the check is off.
					if (maxAgeMillis <= 0l || (playlistAge >= 0l && playlistAge <= maxAgeMillis))
					{
						playlist = playlistFile.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);

				}
				else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above IOException, its superclass, or Java would reject it
				// as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	public Audio590127_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio590127_PlaylistManager");
	}

	/**
	 * Works without a running service because it reads the persisted value, and gives UNKNOWN when
	 * no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences statusPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null)
			if (statusPrefs.contains(STATUS_PREFS_KEY))
				returnStatus = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));

		return returnStatus;
	}

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	/**
	 * Lets other code supply the playlist that ACTION_SAVE and ACTION_EXPAND work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING at once. Success sets
	 * SAVED, sends PLAYLIST_SAVED and returns early. An IOException falls through to ERROR_SAVING,
	 * and both failure paths send ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else
		{
			// While the status is SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
		}

		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy, while the preference feeds the static helpers,
	 * so both must be updated together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		putStatus(STATUS_PREFS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the caller's next step.
	 */
	private void putStatus(String key, PlaylistStatus _status)
	{
		final SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, _status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status before calling this.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 * This static method can be used by other classes to check if a playlist is being expanded.
	 * @param context  ContextWrapper for getting SharedPreferences with playlist status.
	 * @return  true if playlist is expanding, else false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 * This static method can be used by other classes to check if a playlist is loading or expanding.
	 * @param context  ContextWrapper for getting SharedPreferences with playlist status.
	 * @return  true if playlist is loading or expanding, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is being saved or expanded.
	 * This static method can be used by other classes to check if a playlist is saving or expanding.
	 * @param context  ContextWrapper for getting SharedPreferences with playlist status.
	 * @return  true if playlist is saving or expanding, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needs a Context, so it is fetched here rather than in a field initializer.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			// Stop loading task immediately (unless it was saving it):
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel(); // Stop expanding task

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can deliver a null intent, which is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to once a day

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Covers the service flag, a loader cancelled during the load, and an expander
					// cancelled earlier in this instance.
					if ((this.cancelled) || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra(FILENAME, filename);
							loadIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						return;
					}
					else
					{
						final Intent loadIntent = new Intent();
						loadIntent.setAction(PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set by loadPlaylist and explains why no playlist
						// came back.
						loadIntent.putExtra(STATUS, status.name());
						loadIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
						return;
					}
				}

				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistUuid = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				// If no playlist is current, the code skips to ERROR_EXPANDING with a null
				// playlist id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistUuid = playlist.id;
					// All four ids must be supplied, because a missing one becomes 0 and
					// getStringArray cannot resolve that id.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this check, so saving can be requested and then end
					// in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion stops here, before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander takes the playlist id and name, and the description,
							// artwork, author and category are copied below.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								final String[] playlistFiles = res.getStringArray(filesResId);
								final String[] playlistTitles = res.getStringArray(titlesResId);
								final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// onStartCommand can cancel the expander on the main thread while expand
					// runs, so this is checked after build().
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUuid);
						return;
					}
				}

				// Reached with null after a missing current playlist or when Resources is null.
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent expandIntent = new Intent();
						expandIntent.setAction(PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a later ACTION_SAVE writes the
						// expanded version.
						currentPlaylist = expandedPlaylist;
						expandIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					if (saveAfterExpanding)
					{
						final String filename = intent.getStringExtra(FILENAME);
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// No expanded playlist available:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// The error carries the old playlist id, or null when there was no current
					// playlist.
					broadcastError(null, playlistUuid);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// A null currentPlaylist makes this save end in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Can only use onStartCommand() to cancel, which is handled below. 
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so the cancel acts here instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			if (playlistFile != null)
				// Stop loading or saving task immediately:
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel(); // Stop expanding task

			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent,flags, startId);
	}
}
