/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome as a
 * local broadcast and storing every status change in shared preferences, where the static helpers
 * read it. A load opens a file with a Playlist.PlaylistLoader and accepts it only if it is young
 * enough; an expand builds a new playlist from the static current playlist plus four string-array
 * resources; a save writes a playlist back through a loader. The static currentPlaylist is shared
 * by all requests and replaced only by a successful load or expand broadcast, or by
 * setCurrentPlaylist. Cancellation is handled in onStartCommand, which flags the loader or
 * expander that onHandleIntent may be running.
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

public class Audio618278_PlaylistManager
	extends IntentService
{
	// constants

	public static final String ACTION_LOAD = "com.SylaTia.Audio618278.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.SylaTia.Audio618278.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.SylaTia.Audio618278.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.SylaTia.Audio618278.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.SylaTia.Audio618278.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
	 * does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";

	// fields

	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and sent by name in not-loaded and error broadcasts; setStatus
	 * also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from another thread while
	 * onHandleIntent uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and later expand or save intents can
	 * work on it.
	 */
	private static Playlist currentPlaylist;

	// constructor

	public Audio618278_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super(Audio618278_PlaylistManager.class.getSimpleName());
	}

	// methods

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio618278_PlaylistManager.ACTION_LOAD, null, context, Audio618278_PlaylistManager.class);
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age, unlike the 24-hour default used when the extra
		// is absent.
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the playlistLoader field holds the loader writing the file, so it is not
		// cancelled then.
		if (this.status != PlaylistStatus.SAVING
			&& this.playlistLoader != null)
		{
			if (this.playlistLoader.isPending()
				|| this.playlistLoader.isRunning())
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null)
		{
			if (this.playlistExpander.isPending()
				|| this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio618278_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Status is set before work starts so readStatus and isLoadingOrExpanding report
				// LOADING meanwhile.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio618278_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(Audio618278_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L /*24H*/);
				// An empty name is still included in the error broadcast; a null name is left out.
				if (fileName == null || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is reported as cancelled and never becomes currentPlaylist.
					if (this.cancelled
						|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						this.broadcastPlaylistLoaded(playlist, fileName);
					}
					else
					{
						// The broadcast carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						this.broadcastPlaylistNotLoaded(fileName);
					}
				}
			}
			else if (Audio618278_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expansion needs a playlist already set by a successful load, an earlier expand
				// or setCurrentPlaylist.
				Playlist source = Audio618278_PlaylistManager.currentPlaylist;
				if (source == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					final String playlistId = source.id;
					// All four ids must be supplied: 0 is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException, which is not caught
					// here.
					final int filesResId = intent.getIntExtra(Audio618278_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio618278_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio618278_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio618278_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio618278_PlaylistManager.EXTRA_FILENAME);
					// A missing file name passes this check, so with the flag set savePlaylist
					// later receives null and ends in ERROR_SAVING.
					final boolean save = !"".equals(fileName)
						&& intent.getBooleanExtra(Audio618278_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					else if (source != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// The expander takes the source's id and name; the other metadata is
							// copied onto it before expand runs.
							this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = source.description;
								this.playlistExpander.category = source.category;
								this.playlistExpander.artwork = source.artwork;
								this.playlistExpander.options = source.options;
								expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand wins over any result that build()
					// produced.
					if (this.playlistExpander != null
						&& this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then replaces currentPlaylist
						// with the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						this.broadcastPlaylistExpanded(expanded);
						if (save)
						{
							// Saving runs in the same intent, so status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							this.savePlaylist(expanded, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio618278_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty file name makes savePlaylist report
				// ERROR_SAVING.
				this.savePlaylist(Audio618278_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio618278_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio618278_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// done by onStartCommand...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled; the CANCEL intent is still queued and reaches the
		// empty branch in onHandleIntent.
		if (intent != null
			&& Audio618278_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			// This flag is never reset, so later intents handled by this instance report as
			// cancelled.
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even if intents are still queued,
			// which leads to onDestroy.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of this load.
				long loadedTimestamp = System.currentTimeMillis();
				// throws FileNotFoundException...
				// throws IOException...
				this.playlistLoader.open(this, fileName);
				if (!this.playlistLoader.isCancelled()
					&& !this.playlistLoader.hasFailed())
				{
					// Example: a stored timestamp 1000 ms before now gives diff 1000, which is
					// within the 86400000 ms default and loads; a stored timestamp in the future
					// gives a negative diff and is STALE unless the max age is 0 or less.
					long diff = loadedTimestamp - this.playlistLoader.timestamp;
					// a max age of zero or less accepts any age
					if (maxAgeMillis <= 0L || (diff >= 0L && diff <= maxAgeMillis))
					{
						playlist = this.playlistLoader.load(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistLoader.hasFailed())
				{
					// If the loader was cancelled during open, neither branch sets a status;
					// onHandleIntent then sets CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio618278_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful load reaches here, so a stale, missing or cancelled load leaves
			// the previous currentPlaylist in place.
			Audio618278_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(Audio618278_PlaylistManager.EXTRA_FILENAME, fileName);
			intent.putExtra(Audio618278_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(Audio618278_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale file from a missing or unreadable one.
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_STATUS, this.status.name());
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio618278_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio618278_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(Audio618278_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null
			&& fileName != null
			&& !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Reusing the playlistLoader field lets onStartCommand flag the loader doing the save
			// as well.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null)
			{
				try
				{
					// throws IOException...
					this.playlistLoader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(fileName);
					// Returning skips the error path, which is reached only for null or empty
					// input or an IOException.
					return;
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
					// fallthrough...
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(Audio618278_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio618278_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are optional, so receivers must check for them; the status is
		// always present.
		intent.putExtra(Audio618278_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(Audio618278_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Audio618278_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// commit() writes synchronously, so readStatus in other components sees the new status
		// once setStatus returns.
		saveStatusPref("STATUS", newStatus);
	}

	private void saveStatusPref(String prefName, PlaylistStatus newStatus)
	{
		// This preference file name must match the one in readStatus.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.SylaTia.Audio618278.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(prefName, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.SylaTia.Audio618278.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			String strStatus = "STATUS";
			if (sharedPrefs.contains(strStatus))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(sharedPrefs.getString(strStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Matches the prefix of the ACTION_ and BROADCAST_ names.
		return "com.SylaTia.Audio618278.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio618278_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio618278_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the instance field, so it works from outside the
		// service.
		return (Audio618278_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Audio618278_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Audio618278_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

}
