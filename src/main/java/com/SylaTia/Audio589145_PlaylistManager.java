/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and under the STATUS key in private shared preferences, so the static
 * helpers can read the last status from any component. A loaded or expanded playlist is kept in a
 * static field shared by every instance, and EXPAND and SAVE act on that field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread and flag the running loader or expander.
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

public class Audio589145_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance; written after a successful load or expand and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
   * thread creates and uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, while
   * other components read the stored copy through getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio589145_PlaylistManager()
  {
    super("Audio589145_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which turns off the age check in loadPlaylist;
   * without that extra onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.SylaTia.Audio589145.PlaylistManager.action.LOAD", null, context, Audio589145_PlaylistManager.class);
    intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null; on null the reason is left in status as STALE, NOT_FOUND
   * or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
          // exceeds the limit and the playlist is STALE; a timestamp in the future gives a
          // negative age and is stale too.
          long age = now - this.loader.timestamp;
          // the age is only checked when a maximum age is given
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.load(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled loader returns null without setting a status, so the status stays
        // LOADING.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one, since FileNotFoundException is a
        // subclass of IOException.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the stored status rather than the field, so it works from any component even when no
   * service instance is alive, and returns UNKNOWN when nothing was stored. valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.SylaTia.Audio589145.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix()
  {
    return "com.SylaTia.Audio589145.PlaylistManager.";
  }

  /**
   * Lets other components choose the playlist that later EXPAND and SAVE requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING, as does an
   * IOException from save; only a successful save reaches SAVED and the PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Each status change is written with commit, which blocks until the preferences are stored, so
   * getStatus elsewhere sees it at once.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    storeStatus("STATUS", playlistStatus);
  }

  private void storeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.SylaTia.Audio589145.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor == null)
        return;
      editor.putString(key, playlistStatus.name());
      editor.commit();
    }
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * The current status goes with every error, while the file name and playlist id are added only
   * when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is not cancelled while saving, so a save in progress can finish; an expander is
   * cancelled whatever the status.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; each action sets its starting status first so
   * getStatus shows the work in progress.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.SylaTia.Audio589145.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
      // A missing extra means one day (86400000 ms); createLoadIntent always passes 0, which turns
      // the age check off.
      long maxAgeMillis = intent.getLongExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Any of the three cancel signals turns the result into CANCELLED_LOADING, even when a
      // playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static playlist is replaced before the broadcast, so receivers can fetch it with
          // getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.SylaTia.Audio589145.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever playlist the static field holds; with none it goes straight to
      // ERROR_EXPANDING with no id.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null)
      {
        String playlistId = originalPlaylist.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0 when absent, and getStringArray with 0 throws
        // Resources.NotFoundException, so callers must pass all four.
        int filesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME");
        // Saving afterwards needs the flag and a non-empty name; a null name passes this test and
        // is then turned down by savePlaylist as ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist;
        // A cancel that arrived before expansion started ends the request here, before any
        // resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (originalPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = originalPlaylist.author;
              playlistExpander.info = originalPlaylist.info;
              playlistExpander.description = originalPlaylist.description;
              playlistExpander.artwork = originalPlaylist.artwork;
              // The four arrays are handed to expand as read; their lengths are not compared here.
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel seen after expand takes priority over any playlist that was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist; currentPlaylist is replaced only below.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.SylaTia.Audio589145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            // The broadcast carries only the id; receivers read the playlist itself from
            // currentPlaylist.
            expandedIntent.putExtra("com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED stays the final
            // status only when no save is asked for.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.SylaTia.Audio589145.PlaylistManager.action.SAVE".equals(action))
    {
      // Set here as well because savePlaylist sets SAVING only after its checks pass; invalid
      // input still goes from SAVING to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.SylaTia.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.SylaTia.Audio589145.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the work in
    // progress instead of waiting behind it; the cancel intent is still passed on, and
    // onHandleIntent does nothing with it.
    if ((intent != null) && ("com.SylaTia.Audio589145.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
