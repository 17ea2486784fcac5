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
 * An IntentService subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audio589662_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared by every caller in the
	 * process. Only the worker thread's EXPAND and LOAD handling and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it. Every later request
	 * handled by this instance is therefore treated as cancelled.
	 */
	private volatile boolean cancelled     = false;
	private volatile Playlist.PlaylistLoader  loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		// The trailing dot matters: the preferences file name is this prefix with its last
		// character cut off, giving "com.SylaTia.Audio589662.PlaylistManager".
		return "com.SylaTia.Audio589662.PlaylistManager.";//$NON-NLS-1$
	}

	/**
	 * Creates the service, naming its worker thread after this class.
	 */
	public Audio589662_PlaylistManager()
	{
		super("Audio589662_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Utility function to create an Intent that is addressed to this service and will cause it to
	 * load the specified file in the background, with no maximum age.
	 *
	 * This function is used by callers outside this class so that they need not be aware of the
	 * underlying details of constructing the appropriate Intents.
	 *
	 * @param context the Activity, Service or other Context object the Intent is created from
	 * @param filename the playlist file to load
	 * @return the new Intent to start this service with
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 here means the file never goes stale. An intent without this extra gets
		// the one-day default in onHandleIntent instead.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio589662_PlaylistManager.class); //$NON-NLS-1$

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",          filename); //$NON-NLS-1$
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$

		return intent;
	}

	/**
	 * Actually loads the playlist specified by filename. This should be called on a worker thread,
	 * such as from onHandleIntent.
	 *
	 * @param filename the file to load
	 * @param maxAgeMillisecs the maximum (oldest) age in milliseconds the file can be before it is
	 *    considered stale and will not be loaded. A value of zero (0) means the file never expires
	 *    and so is never stale.
	 * @return the Playlist loaded from the file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// The time is read before open, so the age is measured from just before the file
				// is opened.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// If the loader ends up cancelled, null is returned and the status is left as the
				// caller set it, normally LOADING; a failed loader sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.timestamp;

					// A zero or negative max age skips the check. A timestamp in the future
					// (negative age) counts as stale. Example: with a max of 86400000 ms and a
					// file written 25 hours ago, the age is 90000000 ms, so the file is STALE and
					// null is returned.
					if (maxAgeMillisecs > 0L) {
						if (age < 0L || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus called right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status at the time of the call, so setStatus must run before
		// broadcastError.
		intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (null != filename) {
			intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		}
		if (null != id) {
			intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", id); //$NON-NLS-1$
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Both the field and the stored key are updated. The static is* queries have no instance
		// and can only read the stored value.
		saveStatus("STATUS", status); //$NON-NLS-1$
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null != prefs) {
			String result = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name(); //$NON-NLS-1$ //$NON-NLS-2$
			// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored
			// string is not the name of a constant.
			state = PlaylistStatus.valueOf(result);
		}
		return state;
	}

	/**
	 * Returns the current Playlist: the one that was last loaded or expanded,
	 * or the one last set from outside.
	 * @return the currentPlaylist
	 */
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
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent uses this field, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) { //$NON-NLS-1$

				// This is persisted first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String       filename       = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				final long         maxAgeMillisecs = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day //$NON-NLS-1$
				if (null == filename || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); // Must be on a thread

				// A cancel takes precedence even when a playlist was read. By that point
				// loadPlaylist has already passed it to AudioService.
				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (null == playlist) {
					Intent aintent = new Intent();
					aintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
					aintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					aintent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
					aintent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
					broadcastManager.sendBroadcast(aintent);
				} else {
					Intent aintent = new Intent();
					aintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
					aintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is set before the intent is handed on, so receivers that call
					// getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					aintent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
					aintent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
					broadcastManager.sendBroadcast(aintent);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) { //$NON-NLS-1$

				setStatus(PlaylistStatus.EXPANDING);

				/* Failsafe - do not allow expanding a null playlist... */
				Playlist playlist = getCurrentPlaylist();
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = playlist.id; // Use later even if playlist is replaced by the expanded version

				// All four resource IDs default to 0. getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so callers must
				// supply every one.
				final int     filesResourceID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
				final int     titlesResourceID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
				final int     descrsResourceID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
				final int     typesResourceID = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
				final String  filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					playlist = null;
					return;

				} else if (null == playlist) {
					;

				} else {
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (null != expander) {

							String[] filenames = resources.getStringArray(filesResourceID);
							String[] titles = resources.getStringArray(titlesResourceID);
							String[] descriptions = resources.getStringArray(descrsResourceID);
							String[] types = resources.getStringArray(typesResourceID);

							expander.description  = playlist.description;
							expander.modified = playlist.modified;
							expander.created  = playlist.created;
							// The category is carried over as well.
							expander.category     = playlist.category;

							playlist = expander.expand(filenames, titles, descriptions, types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// A cancel raised during expand takes precedence over any result.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which becomes current
					// below.
					AudioService.onPlaylistExpanded(playlist);

					Intent aintent = new Intent();
					aintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
					aintent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					aintent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
					broadcastManager.sendBroadcast(aintent);

					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) { //$NON-NLS-1$

				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME")); //$NON-NLS-1$

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) { //$NON-NLS-1$

				// onStartCommand passes CANCEL on to super, so it also arrives here after earlier
				// queued work finishes.
				; // Cancellation is handled in onStartCommand

			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null == playlist || null == filename || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces any loader left from a load, so a CANCEL during the write marks this
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {//$NON-NLS-1$

				// This runs on the main thread, so these flags can interrupt work in progress on
				// the worker thread. The intent is still passed on to super below.
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				stopSelf();

			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone; only loads, and loader work started under another
		// status, are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
}
