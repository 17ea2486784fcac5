/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A LOAD opens a
 * file through a PlaylistLoader and rejects it as stale when its timestamp is too old. An EXPAND
 * builds a new playlist from four string-array resources plus the current playlist's metadata, and
 * can then save it. A SAVE writes the current playlist. The static current playlist is shared
 * across requests and is replaced whenever a loaded or expanded broadcast is sent, while each
 * status change is persisted to SharedPreferences so the static helpers can poll it and a CANCEL
 * is seen in onStartCommand before it would queue behind running work.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589547_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name is built from this prefix, so senders and receivers must build
   * theirs the same way; extras use their own fixed prefix instead.
   */
  public static String getActionPrefix() {
    return "com.SylaTia.Audio589547.PlaylistManager.";
  }

  /**
   * Builds an explicit LOAD intent for this service; without the MAX_AGE extra onHandleIntent
   * would fall back to a one-day limit, so writing 0 here accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio589547_PlaylistManager.class);
    result.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the age check when loading
    result.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

    return result;
  }

  /**
   * Replaces the shared playlist that EXPAND and SAVE read; being static, it outlives any one
   * service instance.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio589547_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public Audio589547_PlaylistManager() {
    super("Audio589547_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up before any intent is handled; every broadcast helper uses it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Once set, the flag stays true for the life of this service instance, so any LOAD or
        // EXPAND it handles afterwards reports cancellation.
        cancelRequested = true;
        // Writes the loader's state directly from the main thread; the worker thread checks
        // isCancelled once the load returns.
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf leads to onDestroy, which cancels whatever loader or expander is still pending
        // or running.
        stopSelf();
      }
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Loader cancellation is skipped while the status is SAVING, since savePlaylist reuses the
    // loader field for writing.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if ((expander != null)) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles load, expand, save and cancel requests on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        // Persisted first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
        // A missing extra means a limit of 86400000 ms, one day.
        final long maxAgeMillis = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation wins over any result: a playlist that did load is dropped and reported as
          // CANCELLED_LOADING, although loadPlaylist has already passed it to AudioService.
          if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // Success also makes the playlist current, inside broadcastPlaylistLoaded.
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // The STATUS extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          // A null or empty filename fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion always starts from the shared current playlist; with none it fails at once
        // with ERROR_EXPANDING.
        Playlist original = currentPlaylist;
        if (original != null) {
          String playlistId = original.id;
          // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an id
          // it cannot resolve, so callers must supply all four.
          int filesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
          // Needs the flag and a filename other than empty; a null filename passes this test, and
          // savePlaylist then ends in ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Snapshot taken before expanding, so a cancel that arrives during expansion is detected
          // afterwards through the expander instead.
          boolean cancelledBeforeExpanding = cancelRequested;
          if (cancelledBeforeExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
          } else if (original != null) {
            android.content.res.Resources res = getResources();
            if (res != null) {
              // Stored in the field before expanding so onStartCommand and onDestroy can cancel it
              // from the main thread.
              expander = new Playlist.PlaylistExpander(original.id, original.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The new playlist keeps the original's id, name, description, version, author and
                // creation time; only the track data comes from the resources.
                expander.description = original.description;
                expander.version = original.version;
                expander.author = original.author;
                expander.created = original.created;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (cancelledBeforeExpanding) {
            // Already reported above
          } else if (((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist; the broadcast below makes it current.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);

            // The save runs after the expanded broadcast has made the playlist current, and its
            // status replaces EXPANDED with SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE always writes the shared current playlist; a null playlist or filename ends in
        // ERROR_SAVING.
        Playlist source = currentPlaylist;
        String filename = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
        savePlaylist(source, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Do nothing
      }
    }
  }

  /**
   * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status stays
   * LOADING; a loader failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Each load gets a fresh loader in the shared field, which is what onStartCommand and
    // onDestroy cancel.
    this.loader = new Playlist.PlaylistLoader();
    Playlist loaded = null;
    if (loader != null) {
      try {
        // Time is taken before open, so age is measured against when the load began.
        long nowInMillisecs = System.currentTimeMillis();
        loader.open(this, filename);
        if ((loader.isCancelled() || loader.hasFailed())) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, within a
          // one-day limit; a timestamp in the future gives a negative age, which fails unless the
          // limit is 0 or less.
          long ageInMillisecs = nowInMillisecs - loader.timestamp;
          if ((maxAgeMillis <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeMillis))) {
            // load runs only for fresh files, and AudioService hears of the result before
            // onHandleIntent decides whether cancellation voids it.
            loaded = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must precede the IOException one, its superclass, so a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loaded;
  }

  /**
   * Writes source through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED or ERROR; a
   * null source or a null or empty filename fails before any write.
   */
  private void savePlaylist(Playlist source, String filename) {
    if ((source != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // With status SAVING and the write in the loader field, onDestroy leaves this write running.
      loader = new Playlist.PlaylistLoader(source);
      if (loader != null) {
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
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status was ever persisted; Enum.valueOf throws
   * IllegalArgumentException for a stored name that is no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.SylaTia.Audio589547.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        String nameOrNull = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(nameOrNull);
      }
    }

    return result;
  }

  /**
   * Keeps the in-memory copy, used for broadcast STATUS extras and the onDestroy check, in step
   * with the persisted one that the static helpers read.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * These checks read preferences rather than the instance field, so they need no reference to the
   * running service and still give the last persisted status after it stops.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean result = status == PlaylistStatus.EXPANDING;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    return result;
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences("com.SylaTia.Audio589547.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller goes on to
        // broadcast.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent actionIntent = new Intent();
      actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
      currentPlaylist = playlist;
      actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
      actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(actionIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent actionIntent = new Intent();
    actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
    actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
    actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(actionIntent);

  }

  private void broadcastError(String filename, String playlistId) {
    Intent actionIntent = new Intent();
    actionIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // STATUS tells receivers which phase failed or was cancelled; filename and playlist id are
    // added only when not null.
    actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(actionIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent actionIntent = new Intent();
      actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(actionIntent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent actionIntent = new Intent();
    actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
    actionIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(actionIntent);
  }

  /**
   * Written on the worker thread and by setCurrentPlaylist, read by getCurrentPlaylist from any
   * caller.
   */
  private static Playlist currentPlaylist;

  /**
   * The volatile fields are written on one thread and read on the other, between onStartCommand or
   * onDestroy on the main thread and onHandleIntent on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private volatile boolean cancelRequested;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
}
