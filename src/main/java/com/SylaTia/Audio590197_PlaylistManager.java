/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work from each incoming Intent's action, and reports every outcome to in-process
 * listeners through local broadcasts that carry the filename, playlist id or status name. Each
 * state change goes through setStatus, which keeps the status in a field and also commits its name
 * to private shared preferences, so the static readStatus and is... helpers can answer from any
 * context. A loaded or expanded playlist is kept in a static field shared by all instances, and
 * expand and save both work on whatever that field holds, so a load has to come first. A cancel
 * request is acted on in onStartCommand on the calling thread rather than waiting in the queue,
 * marking the current loader or expander as cancelled, which the handlers check once their work
 * returns.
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

public class Audio590197_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so results stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so it outlives each service run while the process lives: load sets it, expand
	 * replaces it, save writes it out.
	 */
	private static Playlist				loadedPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean				cancelled;
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Mirrors the last value setStatus committed to preferences; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus		status					= PlaylistStatus.UNKNOWN;

	/**
	 * Exposed through getActionPrefix so other code can build the same action and broadcast names.
	 */
	private static final String	ACTION_PREFIX			= "com.SylaTia.Audio590197.PlaylistManager.";

	private static final String	ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";

	private static final String	BROADCAST_ERROR			= ACTION_PREFIX + "broadcast.ERROR";
	private static final String	BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String	EXTRA_STATUS					= "com.SylaTia.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_FILENAME				= "com.SylaTia.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID				= "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_MAX_AGE					= "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILES_RES_ID			= "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID			= "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the persisted status as an enum name under PREFS_STATUS.
	 */
	private static final String	PREFS_FILE_NAME			= "com.SylaTia.Audio590197.PlaylistManager";

	private static final String	PREFS_STATUS				= "STATUS";

	public Audio590197_PlaylistManager()
	{
		super("Audio590197_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
	 * intent never ends as STALE; without the extra the handler would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio590197_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Opens the file to read its write timestamp, rejects it if too old, and only then loads the
	 * body. Returns null on cancel, failure, staleness or a missing file, with the status set in
	 * every case but cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		PlaylistStatus status;
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{

			try
			{
				long currTimeMillisecs = System.currentTimeMillis();

				// Opening first makes the timestamp available without paying for the full load of
				// a file that may be stale.
				this.playlistLoader.open(this, filename);
				// Returns null. A failure sets ERROR_LOADING; a cancel leaves the status for the
				// caller to set.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
				{
					if (this.playlistLoader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					// Loading was cancelled or failed, so there is no playlist to return
					return playlist;
				}
				// Example: maxAge 86,400,000 and a timestamp written 90,000,000 ms ago gives a
				// difference above maxAge, so STALE; a timestamp in the future gives a negative
				// difference and is STALE too.
				long timeFilenameWasWrittenMillisecs = currTimeMillisecs - this.playlistLoader.timestamp;
				if (maxAge > 0L
						&& (timeFilenameWasWrittenMillisecs < 0L || timeFilenameWasWrittenMillisecs > maxAge))
				{
					// Playlist file is too old
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.playlistLoader.load(this);
				// FRESH is set and AudioService told here; the caller stores the playlist in the
				// static field and broadcasts it.
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (final FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from one of the two catches; a normal return never gets here.
			this.setStatus(status);

		}
		return playlist;
	}

	/**
	 * Works from any context, without a running service; it returns UNKNOWN when nothing was ever
	 * stored, and a stored name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Reads the status last stored by setStatus()
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return Audio590197_PlaylistManager.loadedPlaylist;
	}

	public static String getActionPrefix()
	{
		return Audio590197_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio590197_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a loader to write it, then sets SAVED and
	 * broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING has to be set before the write so that onDestroy leaves this loader running.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader != null)
		{
			try
			{
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set before the preferences write, and broadcastError reads that field, so
	 * callers set the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name; filename and playlist id are added only when non-null, so
	 * receivers must allow for either extra being missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, which may have been written by an earlier run of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; a pending or running load is stopped by setting
		// the loader's state directly, while the expander uses its own cancel().
		if (this.status != PlaylistStatus.SAVING)
		{ // We don't cancel saving
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its single worker thread, one intent at a time in arrival
		// order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = this.loadPlaylist(filename, maxAge);
					// A cancel marks both the loader and the expander, so either flag, or the
					// service flag, counts as a cancelled load.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						// Loading was cancelled, so report it as an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is updated before the broadcast goes out, so a receiver
						// calling getLoadedPlaylist sees the new playlist.
						Audio590197_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = Audio590197_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null)
				{
					final String oldPlaylistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four ids must name a string array resource, because
					// getStringArray throws Resources.NotFoundException otherwise.
					final int filesAID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesAID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsAID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesAID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveFilename = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled)
					{
						// Expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The expander takes the id, name, description, category, options and
							// source from the current playlist, so only the tracks come from the
							// four resource arrays.
							this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);
							if (this.playlistExpander != null)
							{
								files = res.getStringArray(filesAID);
								titles = res.getStringArray(titlesAID);
								descriptions = res.getStringArray(descriptionsAID);
								trackTypes = res.getStringArray(trackTypesAID);
								this.playlistExpander.description = loadedPlaylist.description;
								this.playlistExpander.category = loadedPlaylist.category;
								this.playlistExpander.options = loadedPlaylist.options;
								this.playlistExpander.source = loadedPlaylist.source;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion takes precedence over any result that was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						// Expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// The status and AudioService are updated and the static field is replaced
						// before the broadcast, so receivers see the expanded playlist.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio590197_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveFilename)
						{
							// Runs after the expanded broadcast and moves the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Expanding produced no playlist
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither a filename nor a
					// playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared static field currently holds, which may be null if
				// nothing was loaded.
				savePlaylist(Audio590197_PlaylistManager.loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This is handled separately in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may still be busy, so the cancel reaches
		// the work in progress; super still queues the intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
