/*
 * An IntentService that runs playlist load, expand and save requests on its worker thread, one
 * queued intent at a time, and reports each outcome through LocalBroadcastManager broadcasts. Each
 * step writes a PlaylistStatus to the volatile field and to private shared preferences, so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read progress from any
 * context. The loaded or expanded playlist is kept in a static field that is also reachable
 * through getCurrentPlaylist and setCurrentPlaylist. Expand and save read that field, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand, which lets
 * them flag the loader and expander while another intent is still running.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.SylaTia.Playlist.PlaylistExpander;
import com.SylaTia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of {@link Playlist}s.
 */
public class Audio589616_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast string below begins with this prefix, which getActionPrefix
   * exposes. The extra keys use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.SylaTia.Audio589616.PlaylistManager.";
  /**
   * Name of the private preferences file that holds the status. getStatus must open the same name
   * to read what putStatus wrote.
   */
  private static final String PREFS_NAME = "com.SylaTia.Audio589616.PlaylistManager";
  /**
   * Key under which the status enum's name is stored.
   */
  private static final String STATUS = "STATUS";

  // Actions for received intents
  private static final String ACTION_LOAD = "com.SylaTia.Audio589616.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.SylaTia.Audio589616.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.SylaTia.Audio589616.PlaylistManager.action.SAVE";
  /**
   * Acted on in onStartCommand rather than in the worker queue.
   */
  private static final String ACTION_CANCEL = "com.SylaTia.Audio589616.PlaylistManager.action.CANCEL";

  // Broadcast Actions
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.SylaTia.Audio589616.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Carries EXTRA_STATUS with the status at the moment of failure, plus the file name and playlist
   * ID when known.
   */
  private static final String BROADCAST_ERROR =
      "com.SylaTia.Audio589616.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.SylaTia.Audio589616.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load finished without cancellation but produced no playlist.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.SylaTia.Audio589616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.SylaTia.Audio589616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  // Extras
  private static final String EXTRA_FILENAME = "com.SylaTia.PlaylistManager.extra.FILENAME";
  /**
   * A value of 0 or less turns the age check off. When the extra is absent, the 24-hour default
   * applies.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Ignored when the output file name is the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   *  Default maximum playlist age in milliseconds (24 hours), used when a load intent carries
   *   no age of its own.
   */
  private static final long MAX_AGE_MILLISECS = 86400000L;

  /**
   * Replaced on every load and save. It is volatile because onStartCommand and onDestroy read it
   * on the main thread while the worker thread writes it.
   */
  private volatile PlaylistLoader loader;
  /**
   * Static, so it outlives this service instance and is shared with callers of the static
   * accessors.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistExpander expander;
  /**
   * In-memory copy of the last status. broadcastError reads it when it builds the error intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Load the playlist stored in the given file. If {@code maxAgeMillisecs} is positive and the
   *  stored playlist is older than that (or dated in the future), the status becomes STALE and
   *  {@code null} is returned.
   */
  private Playlist loadPlaylist(final String filename,
                                        final long maxAgeMillisecs) {
    Playlist playlist = null;
    final PlaylistStatus statusLocal;
    // The new loader is kept in the field so that onStartCommand and onDestroy can mark it
    // cancelled mid-load.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is captured before opening, so time spent reading the file does not add to the
        // playlist's age.
        final long now = System.currentTimeMillis();
        loader.open(this, filename);

        // A cancelled header sets no status here, a failed one sets ERROR_LOADING. The status
        // otherwise stays as the caller left it and null is returned.
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // Example: with a timestamp of 1,000 and now at 90,000,000, the age is 89,999,000.
          // Against the 86,400,000 default, that gives STALE. A negative age means the timestamp
          // lies in the future.
          final long playlistAge = (now - loader.timestamp);
          if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // FRESH is stored before AudioService is told, and before onHandleIntent broadcasts
            // the load.
            playlist = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException fnf) {
        statusLocal = PlaylistStatus.NOT_FOUND;
        setStatus(statusLocal);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        statusLocal = PlaylistStatus.ERROR_LOADING;
        setStatus(statusLocal);
      }
    }
    // Non-null only on the fresh-load path.
    return playlist;
  }

  public Audio589616_PlaylistManager() {
    super("Audio589616_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio589616_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check
    final long maxAgeMillisecs = 0L;
    // The zero is written explicitly because onHandleIntent falls back to the 24-hour default when
    // the extra is missing.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    return intent;
  }

  /**
   * Stores the enum's name as a string under the given key. commit writes synchronously, so the
   * value is on disk by the time setStatus returns.
   */
  private void putStatus(final String status, final PlaylistStatus message) {
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(status, message.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the last stored status from the manager's {@link SharedPreferences}.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    // Stays UNKNOWN when nothing has been stored yet. putStatus stores Enum.name(), which valueOf
    // maps back to the constant.
    PlaylistStatus statusLocal = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      statusLocal = PlaylistStatus.valueOf(
          prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return statusLocal;
  }

  /**
   * Lets other code supply the playlist that later expand and save intents will use.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Stash the current status in memory and in the manager's {@link SharedPreferences}.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is updated first, then the preferences, so both readers end up seeing the same
    // value.
    this.status = status;
    putStatus(STATUS, status);
  }

  /**
   * A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING path.
   */
  private void savePlaylist(final Playlist playlist, final String outputFilename) {
    if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Wrapping the playlist in a new loader also replaces the field, so a later cancel targets
      // this save.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, outputFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(outputFilename);
        // This return keeps a successful save out of the error path below.
        return;
      } catch (final IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached on rejected input or after an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The file name may be null here, in which case broadcastError leaves that extra out.
    broadcastError(outputFilename, null);
  }

  private void broadcastPlaylistSaved(final String outputFilename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, outputFilename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast an error carrying the current status and, when given, the file name and playlist ID.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at send time, so callers set the failure status before calling this.
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Related to {@link #getStatus(ContextWrapper)}
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    // True only while an expand is recorded as the latest status.
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Related to {@link #getStatus(ContextWrapper)}
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus statusLocal = getStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
    // helpers return true.
    return (statusLocal == PlaylistStatus.LOADING)
        || (statusLocal == PlaylistStatus.EXPANDING);
  }

  /**
   * Related to {@link #getStatus(ContextWrapper)}
   */
  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus statusLocal = getStatus(contextWrapper);
    return (statusLocal == PlaylistStatus.SAVING)
        || (statusLocal == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts stay within this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is under way, the loader is not marked cancelled. The expander is cancelled
    // regardless of status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null  && (loader.isPending() || loader.isRunning())) {
        // Cancellation is done by setting the loader's state field directly.
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @SuppressWarnings("PMD.NPathComplexity")
  @Override
  protected void onHandleIntent(final Intent intent) {
    // Intents arrive here one at a time on the worker thread, after onStartCommand has queued
    // them.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the file name is checked, so isLoading reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        // A missing or empty file name fails without creating a loader.
        if (loadFilename == null || "".equals(loadFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(loadFilename, null);
        } else {
          final Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);
          // Cancellation is checked after the load returns and takes priority over its result. The
          // expander check looks at whatever expander an earlier expand left behind.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(loadFilename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast, so receivers that call
              // getCurrentPlaylist get the new one.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, loadFilename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, loadFilename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is read once into a local, so a concurrent setCurrentPlaylist cannot swap the
        // playlist midway through.
        final Playlist relaxationPlaylist = currentPlaylist;
        if (relaxationPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = relaxationPlaylist.id;
          // Each resource ID defaults to 0 when its extra is absent.
          final int deckResId = intent
              .getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent
              .getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String outputFilename = intent
              .getStringExtra(EXTRA_FILENAME);
          // With a null file name, !"".equals(null) is true, so only the boolean extra decides.
          // savePlaylist then rejects the null name and reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(outputFilename)) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist playlist;
          // A cancel that arrived before this point ends the request before any expander is built.
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, relaxationPlaylist.id);
            return;
          } else if (relaxationPlaylist == null) {
            playlist = null;
          } else {
            final Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              // The new expander is stored in the field so that onStartCommand and onDestroy can
              // cancel it while expand runs.
              expander = new PlaylistExpander(relaxationPlaylist.id,
                  relaxationPlaylist.name);
              if (expander == null) {
                playlist = null;
              } else {
                final String[] decks = resources.getStringArray(deckResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Order, description, settings and options carry over from the source playlist to
                // the expanded one.
                expander.order = relaxationPlaylist.order;
                expander.description = relaxationPlaylist.description;
                expander.settings = relaxationPlaylist.settings;
                expander.options = relaxationPlaylist.options;
                playlist = expander.expand(decks, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins over any playlist that was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // EXPANDED is stored and AudioService notified before the broadcast. A following save
            // then overwrites the status with SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the static one, so a later SAVE intent writes the
              // expanded version.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, outputFilename);
            }
          } else {
            // Reached when resources or the expander are null, or when build returns null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist turns this into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread as the intent arrives, so a cancel takes effect even while the
    // worker is busy with another intent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // onDestroy, which follows, also cancels a running expander.
      stopSelf();
    }
    // The cancel intent is still passed to super and queued, and it reaches onHandleIntent, where
    // nothing further happens.
    return super.onStartCommand(intent, flags, startId);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
