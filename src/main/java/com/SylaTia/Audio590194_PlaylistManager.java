/*
 * Runs playlist loads, expansions and saves on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND or SAVE action, and
 * each path moves the status through setStatus. setStatus also writes the status to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. The static lastPlaylist carries results between requests: a load or an expansion stores
 * its playlist there, and a later EXPAND or SAVE takes its input from it. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio590194_PlaylistManager extends IntentService {
  
  /**
   * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
   * hence volatile. loadPlaylist and savePlaylist each replace it, so it holds whichever of the
   * two ran last.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Created anew for each EXPAND request and cancelled from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Only CANCEL sets this, and nothing here clears it. Once it is set, every later LOAD or EXPAND
   * handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate. Every broadcast goes through it, so receivers must register with
   * LocalBroadcastManager.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
   * "action.CANCEL", and broadcast actions are this prefix plus "broadcast.*".
   */
  static final String PACKAGE_PREFIX = "com.SylaTia.Audio590194.PlaylistManager.";
  static final String FILENAME_EXTRA = "com.SylaTia.PlaylistManager.extra.FILENAME";
  static final String FILES_RES_ID_EXTRA = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
  static final String TITLES_RES_ID_EXTRA = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID_EXTRA = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID_EXTRA = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String MAX_AGE_MILLISECS_EXTRA = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String PLAYLIST_ID_EXTRA = "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID";
  static final String SAVE_AFTER_EXPAND_EXTRA = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String PLAYLIST_SAVED_BR = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_LOADED_BR = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED_BR = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED_BR = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String ERROR_BR = PACKAGE_PREFIX + "broadcast.ERROR";
  static final String STATUS_EXTRA = "com.SylaTia.PlaylistManager.extra.STATUS";
  /**
   * The prefix without its trailing dot.
   */
  static final String PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
  static final String PREFS_STATUS_KEY = "STATUS";
  /**
   * One day: 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic. LOAD uses it when
   * the intent carries no max-age extra.
   */
  static final long PLAYLIST_MAX_AGE_MILLISECS = 1000*60*60*24;
  
  public Audio590194_PlaylistManager() {
    super("Audio590194_PlaylistManager");
  }
  
  /**
   * Read by broadcastError and by the not-loaded broadcast, so receivers get the reason for the
   * failure.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit() writes synchronously, so the stored status is already current when setStatus
    // returns.
    saveStatus(PREFS_STATUS_KEY, status);
  }
  
  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returns UNKNOWN when no status has been stored yet.
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
      readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return readStatus;
 }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The current status is always included. The filename and the playlist id are added only when
   * they are non-null.
   */
  private void broadcastError(String optionalFilename, String optionalPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (optionalFilename != null) {
      intent.putExtra(FILENAME_EXTRA, optionalFilename);
    }
    if (optionalPlaylistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, optionalPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Shared by all instances. It is set by the loaded and expanded broadcasts and by
   * setLastPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist lastPlaylist;
  
  static void setLastPlaylist(Playlist playlist) {
    Audio590194_PlaylistManager.lastPlaylist = playlist;
  }
  
  static Playlist getLastPlaylist() {
    return Audio590194_PlaylistManager.lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in a
   * save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }
  
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio590194_PlaylistManager.PACKAGE_PREFIX + "action.LOAD", null, context, Audio590194_PlaylistManager.class);
    intent.putExtra(Audio590194_PlaylistManager.FILENAME_EXTRA, filename);
    // A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a file of any age is
    // loaded.
    intent.putExtra(Audio590194_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }
  
  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is left to finish. Otherwise a running or pending
    // load is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, PLAYLIST_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation outranks the result: a playlist that did load is still reported as
          // CANCELLED_LOADING.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            // STATUS_EXTRA tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BR);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(STATUS_EXTRA, status.name());
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              broadcastPlaylistLoaded(filename, playlist);
            }
          }
        }
      }
      else if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied into a local variable because the static field can change while this request
        // runs.
        Playlist inPlaylist = lastPlaylist;
        if (inPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String inPlaylistId = inPlaylist.id;
        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // An empty filename disables saving, but a null one passes this test. With a null filename
        // and the flag true, savePlaylist is called and reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inPlaylist.id);
          return;
        }
        else {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
            if (expander != null) {
              String files[] = res.getStringArray(filesResId);
              String titles[] = res.getStringArray(titlesResId);
              String descs[] = res.getStringArray(descriptionsResId);
              String types[] = res.getStringArray(trackTypesResId);
              // Carries the old playlist's index, repeat mode, shuffle mode and position into the
              // expanded playlist.
              Playlist.PlaylistExpander currentExpander = expander;
              currentExpander.currentIndex = inPlaylist.currentIndex;
              currentExpander.repeatMode = inPlaylist.repeatMode;
              currentExpander.shuffleMode = inPlaylist.shuffleMode;
              currentExpander.position = inPlaylist.position;
              playlist = currentExpander.expand(files, titles, descs, types).build();
            }
          }
        }
        // Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING even
        // if it built a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inPlaylistId);
          return;
        }
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, inPlaylistId);
        }
        else {
          setStatus(PlaylistStatus.EXPANDED);
          // update the old playlist with new values
          AudioService.onPlaylistExpanded(playlist);
          // Sending this broadcast also replaces lastPlaylist. The save that follows uses the
          // expanded playlist directly.
          broadcastPlaylistExpanded(playlist);
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
      }
      else if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null lastPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME_EXTRA));
      }
      else if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy and CANCEL can reach the saving loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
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
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return loadedPlaylist;
    }
    try {
      // The current time is taken before open, so the file's age is measured from the moment the
      // request started.
      final long nowMillisecs = System.currentTimeMillis();
      loader.open(this, filename);
      // If open leaves the loader cancelled, status stays LOADING; if failed, it becomes
      // ERROR_LOADING. Null is returned.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
        // the limit, so the status is STALE and null is returned. A timestamp in the future gives
        // a negative age and is also treated as stale.
        final long fileAgeMillisecs = nowMillisecs - loader.timestamp;
        // a non-positive maximum age accepts a saved playlist of any age
        if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          loadedPlaylist = loader.load(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }    
    return loadedPlaylist;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_LOADED_BR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets this
    // playlist.
    lastPlaylist = playlist;
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    // A null playlist sends no broadcast.
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_EXPANDED_BR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      lastPlaylist = playlist;
      intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

}
