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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Every
 * status change is also written to SharedPreferences so other components can read it, and each
 * outcome is reported with an intent carrying one of the BROADCAST_* actions.
 */
public class Audio589621_PlaylistManager extends IntentService {

	// Constantes: prefijos de intents
	private static final String ACTION_PREFIX = "com.SylaTia.Audio589621.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";

	// Constantes: tipos de intents
	public static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Constantes: tipos de broadcasts (eventos)
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Constantes: Extra definidos dentro de los intents
	public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Constantes: llaves para cargar el estatus mas reciente desde las Shared
	// Preferences de la aplicacion
	private static final String SHARED_PREFS_NAME = "com.SylaTia.Audio589621.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist is shared by every instance of this service and is still there after
	 * the service is destroyed.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. It is never reset, so every request this instance handles after a CANCEL
	 * is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio589621_PlaylistManager() {
		super("Audio589621_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * Crea un intent para cargar una playlist desde un archivo, sin limite de
	 * antiguedad de los datos.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio589621_PlaylistManager.class);

		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A zero age turns off the age check in loadPlaylist, so data of any age is accepted.
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/*
	 * Lee el ultimo estatus guardado desde SharedPreferences. Si no existe un
	 * estatus almacenado, se devuelve UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		// Mode 0 is MODE_PRIVATE.
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			String status = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, for example after a constant is renamed.
			currentStatus = PlaylistStatus.valueOf(status);
		}

		return currentStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Carga una playlist desde un archivo local. Si se indica una antiguedad
	 * maxima y los datos la superan (o su fecha es posterior a la actual), se
	 * consideran obsoletos y el estatus se pone a STALE; en caso contrario, la
	 * playlist se obtiene y el estatus se pone a FRESH. Si el archivo no existe
	 * o se produce un error de lectura, el estatus se pone a NOT_FOUND o a
	 * ERROR_LOADING, respectivamente.
	 */
	private Playlist loadPlaylist(final String filename, final long maxDataAge) {
		Playlist pl = null;

		// A new loader replaces the previous one, so CANCEL and onDestroy act only on the latest
		// load or save.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before open(), so the time spent opening does not count
				// towards the age.
				final long currentTime = System.currentTimeMillis();

				this.loader.open(this, filename);

				// If the loader is cancelled, null is returned and the status stays as the caller
				// set it; if it has failed, the status becomes ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long dataAge = currentTime - this.loader.timestamp;

					// Example: currentTime 10,000 and timestamp 4,000 give dataAge 6,000. With
					// maxDataAge 5,000 the data is STALE. A timestamp later than now gives a
					// negative age, which is also STALE unless the limit is 0 or less.
					if (maxDataAge <= 0 || (dataAge >= 0 && dataAge <= maxDataAge)) {
						pl = this.loader.load(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Si no se esta guardando, se cancela la lectura o escritura en curso
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Se cancela cualquier expansion en curso
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because requests there are queued behind
			// the running job, and the cancel has to reach that job while it runs.
			if (Audio589621_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;

				// Se marca el PlaylistLoader como cancelado para que termine
				// la lectura antes de tiempo
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Se cancela el PlaylistExpander para que termine la expansion
				// antes de tiempo
				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued, and in onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio589621_PlaylistManager.ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always sets 0.
				long maxDataAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxDataAge);

					// Checked before the result, so a playlist read before the cancel is dropped:
					// it is not stored and no LOADED intent is sent.
					if (cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							// Se envia un broadcast local avisando que la
							// playlist fue obtenida
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio589621_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = pl;

							broadcastIntent.putExtra(
									Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
									filename);
							broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_ID,
									pl.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio589621_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_STATUS,
								this.status.name());
						broadcastIntent.putExtra(
								Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
								filename);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio589621_PlaylistManager.ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist pl = null;

				// This local hides the static field of the same name.
				Playlist currentPlaylist = Audio589621_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// The resource extras default to 0. Resource ID 0 is invalid, so
					// getStringArray would throw Resources.NotFoundException; callers must supply
					// all four IDs.
					int filesResId = intent
							.getIntExtra(Audio589621_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio589621_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio589621_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							Audio589621_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME);

					// A missing (null) filename passes this check. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									Audio589621_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);

							if (this.expander != null) {
								String[] filePaths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.description = currentPlaylist.description;
								this.expander.category = currentPlaylist.category;
								this.expander.author = currentPlaylist.author;
								this.expander.artwork = currentPlaylist.artwork;

								pl = this.expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins even if expand() returned a playlist.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// La cancelacion ya fue notificada
					} else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist. The
						// static reference is replaced only later, at setCurrentPlaylist.
						AudioService.onPlaylistExpanded(pl);

						if (pl != null) {
							// Se envia un broadcast local avisando que la
							// playlist fue expandida
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio589621_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio589621_PlaylistManager.setCurrentPlaylist(pl);

							broadcastIntent.putExtra(
									Audio589621_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED intent, so
						// the status then moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio589621_PlaylistManager.ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio589621_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME));
			} else if (Audio589621_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(action)) {
				// La cancelacion se atiende en onStartCommand()
			}
		}
	}

	/*
	 * Guarda una playlist en un archivo local.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(pl);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				// Returning here keeps the error path below for failures only.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Pone un nuevo estado en currentStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because the error intents read this.status. commit() writes
		// synchronously, so readStatus sees the new value as soon as this returns.
		this.status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	/*
	 * Guarda (persiste) un estatus como una shared preference
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * Envia un broadcast local avisando que la playlist no pudo cargarse,
	 * expandirse o guardarse
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio589621_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_STATUS, this.status.name());

		// A null filename or id is left out of the intent instead of being sent as null.
		if (filename != null) {
			broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Envia un broadcast local avisando que la playlist ha sido guardada en un
	 * archivo
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio589621_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio589621_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
