/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent matches the action against
 * names built from getActionPrefix. It then calls loadPlaylist or savePlaylist, or builds an
 * expanded playlist from four string-array resources. Every status change goes through setStatus,
 * which updates the volatile field and commits it to a private SharedPreferences file, so
 * readStatus, isLoading, isExpanding and isSaving can query it from elsewhere. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and a save writes it
 * out. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the loader
 * or expander that the worker thread is using.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio590162_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate; every result and error notice goes out through it, so only receivers
	 * in this app process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean				cancelled;
	/**
	 * Last value passed to setStatus; sendError and the not-loaded broadcast copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus			status		= PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from
	 * outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Created by an EXPAND request; CANCEL and onDestroy call cancel on it while it is pending or
	 * running.
	 */
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Static, so it outlives each service instance and is read by later requests and by the static
	 * getter.
	 */
	static private Playlist					currentPlaylist;

	public Audio590162_PlaylistManager()
	{
		super("Audio590162_PlaylistManager");
	}

	/**
	 * Base of every action and broadcast name; with its trailing dot removed it is also the
	 * SharedPreferences file name.
	 */
	public static String getActionPrefix()
	{
		return "com.SylaTia.Audio590162.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever committed; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expand request can end in a save when SAVE_AFTER_EXPANDING is set, so EXPANDING counts
	 * here as well as in isLoading.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * loaded; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio590162_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * A later SAVE or EXPAND request works on whatever playlist is set here.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra is read from the status field, so setStatus must run first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Opens the file first to read its timestamp and calls load only when the file is fresh
	 * enough. Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now,
	 * age exceeds the limit, so status becomes STALE and null is returned. A timestamp in the
	 * future gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled read sets no status here, so status stays LOADING and the result is
				// null. A failed read sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here; onHandleIntent sets currentPlaylist
						// and broadcasts afterwards.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Only a successful save returns early with SAVED and a PLAYLIST_SAVED broadcast; null or
	 * empty input, or an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any request is handled, so every send method finds this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled; an active expander is
		// cancelled in any case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before the filename is checked, so a missing filename moves straight from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancelled request reports CANCELLED_LOADING
					// and leaves currentPlaylist alone.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success; the broadcast carries the
							// filename and playlist id, not the playlist itself.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is NOT_FOUND, STALE or ERROR_LOADING.
						notLoadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
				// first; otherwise the request ends in ERROR_EXPANDING with neither id nor
				// filename.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypeStrings = null;
					// An absent extra gives 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					int filenamesId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off even when the flag is set; a null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist playlistExpanded;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						playlistExpanded = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								filenames = resources.getStringArray(filenamesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypeStrings = resources.getStringArray(trackTypesId);
								// id and name reach the expander through its constructor; the
								// remaining metadata is copied here before expand runs.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlist.description;
								currentExpander.author = playlist.author;
								currentExpander.category = playlist.category;
								currentExpander.version = playlist.version;
								playlistExpanded = currentExpander.expand(filenames, titles, descriptions, trackTypeStrings).build();
							}
							else
							{
								playlistExpanded = null;
							}
						}
						else
						{
							playlistExpanded = null;
						}
					}
					else
					{
						playlistExpanded = null;
					}
					// A cancel during expansion is reported even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. It also replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlistExpanded;
							loadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast; savePlaylist moves status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlistExpanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, so the flags reach a loader or expander
		// the worker thread is busy with. The CANCEL intent is still queued by the superclass and
		// does nothing in onHandleIntent.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
