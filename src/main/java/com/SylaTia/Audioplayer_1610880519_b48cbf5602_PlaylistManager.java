/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is written both to a
 * field and to private shared preferences, so the static query methods can read it from any
 * component without binding to the service. The static current playlist links the actions: a
 * successful load sets it, expand reads it and replaces it, and save writes it to a file. A cancel
 * request is handled in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1610880519_b48cbf5602_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.SylaTia.Audioplayer_1610880519_b48cbf5602.PlaylistManager.";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   /**
    * Equals 86,400,000 ms. It is used as the default age limit only when a load intent has no
    * EXTRA_MAX_AGE_MILLISECS extra.
    */
   public static final long MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String PLAYLIST_MANAGER = "com.SylaTia.Audioplayer_1610880519_b48cbf5602." + "PlaylistManager";

   /**
    * This field is static, so it outlives any single service instance and is shared with the
    * static accessors used by other components.
    */
   private static Playlist currentPlaylist;
   /**
    * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
    * that write visible to the worker.
    */
   private volatile boolean cancelled;
   /**
    * Holds the loader currently in use so that onStartCommand and onDestroy, running on another
    * thread, can mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last value passed to setStatus. sendError and the not-loaded broadcast copy its
    * name into EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Stays null until onCreate runs, and every broadcast goes through it.
    */
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1610880519_b48cbf5602_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audioplayer_1610880519_b48cbf5602_PlaylistManager");
   }

   // Creates an intent for a load and returns the intent.
   static Intent createLoadIntent(final Context context, final String filename)
   {
      // Use explicit Intent
      Intent intent = new Intent(ACTION_LOAD, null,
                                 context, Audioplayer_1610880519_b48cbf5602_PlaylistManager.class);

      // Add parameters to the Intent
      intent.putExtra(EXTRA_FILENAME, filename);
      // A value of 0 turns off the age check in loadPlaylist, which applies only when maxAgeMillis
      // > 0, so a load from this intent never ends as STALE.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an error.
    * On cancel status is not changed and stays as the caller left it; an error sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      Playlist playlist = null;
      // The loader is stored in the field before open so that a cancel arriving while the file is
      // open can reach it.
      playlistFile = new Playlist.PlaylistLoader();

      if (playlistFile != null) {
         try {
            // Open playlist file and populate playlist.
            final long currTime = System.currentTimeMillis();
            playlistFile.open(this, filename);

            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
               // Don't load if fails age threshold.
               final long age = currTime - playlistFile.timestamp;

               // The age counts from the time taken before open. For example, with maxAgeMillis
               // 86,400,000 and a timestamp 90,000,000 ms old, the file is STALE and null is
               // returned. A timestamp in the future gives a negative age and is also treated as
               // stale.
               if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               // The status becomes FRESH and AudioService is told before onHandleIntent checks
               // for cancellation and broadcasts.
               playlist = playlistFile.load(this);

               // Update status
               setStatus(PlaylistStatus.FRESH);

               // Update service
               AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when the "STATUS" key is absent. A stored string that is not a PlaylistStatus
    * constant name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

      if (null != pref) {
         if (pref.contains("STATUS")) {
            final String statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
         }
      }

      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   private void savePlaylist(final Playlist playlist, final String filename)
   {
      // An empty or null filename gets ERROR_SAVING and an error broadcast. A null filename is
      // left out of that broadcast's extras.
      if ((null == playlist) || (null == filename) || ("".equals(filename))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);

         return;
      }

      // This is set again here because on the expand path the status is still EXPANDED until this
      // line.
      setStatus(PlaylistStatus.SAVING);
      // While the status is SAVING, onDestroy leaves this loader alone.
      playlistFile = new Playlist.PlaylistLoader(playlist);

      if (null == playlistFile) {
         return;
      }

      try {
         // Save playlist file.
         playlistFile.save(this, filename);
         // The status is committed before the broadcast, so receivers that query getStatus see
         // SAVED.
         setStatus(PlaylistStatus.SAVED);
         sendPlaylistSaved(filename);
      }
      catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);
      }
   }

   /**
    * These helpers read the persisted status, so their answer reflects the last committed
    * setStatus and not any live service state.
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);

      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);

      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   private void setStatus(final PlaylistStatus newStatus)
   {
      // Save new status and report it through shared prefs.
      status = newStatus;
      // The field is updated first so that a broadcast built right after this call carries the new
      // status.
      putStatus("STATUS", newStatus);
   }

   private void sendPlaylistSaved(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The parameter named status is the preference key. commit() writes synchronously on the worker
    * thread, so the value is stored before any later broadcast is sent.
    */
   private void putStatus(final String status, final PlaylistStatus value)
   {
      final SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

      if (null != pref) {
         final SharedPreferences.Editor editor = pref.edit();

         if (null != editor) {
            editor.putString(status, value.name());
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must run before onHandleIntent, since every send method uses broadcastManager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancel loader
      if (status != PlaylistStatus.SAVING) {
         if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      // Cancel expander
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one queued intent at a time in arrival order.
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent == null) {
         return ;
      }

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);

         // Get the extras for the playlist
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Falls back to 24 hours only when the extra is missing. createLoadIntent always supplies
         // 0.
         final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       Audioplayer_1610880519_b48cbf5602_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);

         if ((null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendError(filename, null);

            return;
         }

         // Load the playlist
         final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

         // Cancellation can be signalled by the service flag, the loader state or the expander.
         // Any of them turns a finished load into CANCELLED_LOADING and an error broadcast.
         if ((cancelled) || ((playlistFile != null) && playlistFile.isCancelled()) ||
             ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);

            return;
         }

         // Broadcast result if the playlist wasn't null
         if (playlist != null) {
            // Notify that the playlist was loaded
            if (playlist != null) {
               final Intent bcastIntent = new Intent();
               bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The current playlist is replaced only after a successful, uncancelled load, so a
               // failed load leaves the previous one in place.
               Audioplayer_1610880519_b48cbf5602_PlaylistManager.setCurrentPlaylist(playlist);
               bcastIntent.putExtra(EXTRA_FILENAME, filename);
               // Only the id travels in the broadcast; the playlist object itself is reachable
               // through getCurrentPlaylist.
               bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

               broadcastManager.sendBroadcast(bcastIntent);
            }
         }
         else {
            // Notify that the playlist wasn't loaded
            final Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            bcastIntent.putExtra(EXTRA_STATUS, status.name());
            bcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(bcastIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action)) {
         // Expanding needs a current playlist left by an earlier load or expand; without one it
         // fails with ERROR_EXPANDING.
         setStatus(PlaylistStatus.EXPANDING);

         String playlistId = null;
         Playlist playlist = null;
         final Playlist currPlaylist = Audioplayer_1610880519_b48cbf5602_PlaylistManager.getCurrentPlaylist();

         if (null == currPlaylist) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, null);

            return;
         }

         // Get the extras for expanding the playlist.
         playlistId = currPlaylist.id;

         // Each resource id defaults to 0 when its extra is absent, so callers must supply all
         // four string-array ids.
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An empty filename turns saving off here. A null filename passes this test and then
         // fails in savePlaylist with ERROR_SAVING.
         final boolean saveAfterExpanding = (!"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

         // Checked before any resource work, so a cancel that arrived earlier skips the expansion
         // entirely.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, currPlaylist.id);
            return;
         }
         else if (null != currPlaylist) {
            final Resources res = getResources();

            if (null != res) {
               // Stored in the field before expand runs so that onStartCommand or onDestroy can
               // cancel it from the main thread.
               expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

               if (null != expander) {
                  // Load the static content
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] details = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);

                  // Set any other data needed
                  expander.description = currPlaylist.description;
                  expander.artwork = currPlaylist.artwork;
                  expander.author = currPlaylist.author;
                  expander.category = currPlaylist.category;

                  // Expand the playlist even if it may be cancelled; cancellation is checked afterwards.
                  playlist = ((expander.expand(files, titles, details, trackTypes)).build());
               }
            }
         }

         // A cancelled expansion is reported even when build returned a playlist, and that
         // playlist is discarded.
         if ((expander != null) && expander.isCancelled()) {
            // Expansion was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);

            return;
         }

         // Process expansion status
         if (playlist != null) {
            // AudioService receives the expanded playlist, which also becomes current just
            // below.
            setStatus(PlaylistStatus.EXPANDED);

            // Notify the service of the expansion
            AudioService.onPlaylistExpanded(playlist);

            // Notify that the playlist was expanded
            if (playlist != null) {
               final Intent bcastIntent = new Intent();
               bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               Audioplayer_1610880519_b48cbf5602_PlaylistManager.setCurrentPlaylist(playlist);
               bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

               broadcastManager.sendBroadcast(bcastIntent);
            }

            // Save the expanded playlist
            if (saveAfterExpanding) {
               savePlaylist(playlist, filename);
            }
         }
         else {
            // Reached when getResources returned null or build produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
         }
      }
      else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever playlist is current. If there is none, savePlaylist reports
         // ERROR_SAVING.
         savePlaylist(Audioplayer_1610880519_b48cbf5602_PlaylistManager.getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
         // This is intended to be sent through startService.
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches work already in
    * progress instead of waiting behind it.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
         // Cancel activity and shutdown service immediately
         cancelled = true;

         if (playlistFile != null) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null) {
            expander.cancel();
         }

         // Stopping the service leads to onDestroy, which repeats the cancellation for a loader or
         // expander that is still pending or running.
         stopSelf();
      }

      // The cancel intent is still passed to super, so it is also queued and later reaches
      // onHandleIntent as a no-op.
      return super.onStartCommand(intent, flags, startId);
   }

   private void sendError(final String filename, final String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the status set just before the call, for example ERROR_SAVING or CANCELLED_EXPANDING.
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }
}
