/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, saving the shared
 * current playlist, expanding it from string-array resources, or cancelling. Each step records a
 * status through setStatus, which keeps it in a field and in a private SharedPreferences file, so
 * static helpers such as isLoading can read it from any ContextWrapper. Results go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. The static
 * currentPlaylist is shared between requests: load and expand replace it, while save and expand
 * read it. Cancel requests are caught on the main thread in onStartCommand.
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

public class Audioplayer_1589321647_9e37053155_PlaylistManager extends IntentService {

   /**
    * The trailing dot lets action and broadcast names be built by plain concatenation; PREF_FILE
    * strips it again.
    */
   public static String getActionPrefix() {
      return "com.SylaTia.Audioplayer_1589321647_9e37053155.PlaylistManager.";
   }

   /**
    * Static fields initialise in textual order, so every prefix must stay declared above the
    * constants built from it.
    */
   private static final String ACTION_PREFIX = getActionPrefix();
   
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   
   private static final String EXTRA_PREFIX = "com.SylaTia.PlaylistManager.extra.";
   
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   
   /**
    * The prefix without its trailing dot, used as the SharedPreferences file name for the
    * persisted status.
    */
   private static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
   private static final String PREFKEY_STATUS = "STATUS";
   
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * nothing shown resets it, so it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   
   /**
    * Published through volatile fields so that onStartCommand and onDestroy, on the main thread,
    * can cancel the operation the worker thread is running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * Last value passed to setStatus; error and not-loaded broadcasts send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
    * and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
    public Audioplayer_1589321647_9e37053155_PlaylistManager() {
      super("Audioplayer_1589321647_9e37053155_PlaylistManager");
   }
   
   
   /**
    * Creates an intent to load a playlist.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589321647_9e37053155_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 makes loadPlaylist skip its staleness check, so a load started with this
      // intent accepts a file of any age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   
   /**
    * Reads the persisted status without a running service; UNKNOWN when nothing has been stored
    * yet. Values are written with name(), which valueOf maps back to the constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);                  
      if ((prefs != null) && prefs.contains(PREFKEY_STATUS)){
         statusValue = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return statusValue;
   }
   

   /**
    * Returns the loaded playlist, or null when loading is cancelled, fails, finds a stale file or
    * throws; each case except a plain cancel records its own status first.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open so the age measures from the start of this request.
            long currentTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               // Cancelled or an error occurred loading the playlist
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return result;
            }

            // Example: maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms earlier give an
            // age of 90,000,000, which is over the limit, so STALE. A negative age, from a
            // timestamp later than now, also counts as stale.
            long playlistAge = currentTime - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
               // Playlist is stale
               setStatus(PlaylistStatus.STALE);
               return result;
            }
            
            // FRESH is recorded before AudioService hears of the result, so a status read during
            // that callback already reports FRESH.
            result = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(result);
         } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }
   
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   
   /**
    * Callers set the status before broadcasting, because broadcastError sends the status name
    * taken from this field.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      saveStatus(PREFKEY_STATUS, newStatus);
   }
   
   
   /**
    * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
    * broadcast before any file is touched.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {               
         setStatus(PlaylistStatus.SAVING);
         // The save goes through the loader field, so a cancel from onStartCommand can still mark
         // it; onDestroy leaves it alone while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
               ex.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      } else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);                  
      if (prefs != null) {               
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus right after setStatus sees the new
            // value.
            editor.commit();
         }
      }
   }
   
   
   /**
    * Receivers tell the kind of failure apart by EXTRA_STATUS; the filename and playlist id extras
    * appear only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent responseIntent = new Intent();
      responseIntent.setAction(BROADCAST_ERROR);
      responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
      responseIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         responseIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(responseIntent);
   }
   
   
   private void broadcastPlaylistSaved(String filename) {
      Intent responseIntent = new Intent();
      responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
      responseIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(responseIntent);
   }
   
    
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   
   /**
    * Reads the persisted status, so it reflects the last operation even after the service has
    * stopped.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }
   
   
   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Created in onCreate, which runs before any onHandleIntent, so every broadcast helper
      // depends on this assignment.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   
   @Override
   public void onDestroy() {
      // A loader still running or pending is marked cancelled unless a save is in progress; a
      // running or pending expander is always cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if ((loader.isRunning()) || loader.isPending()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if ((expander.isRunning()) || expander.isPending()) {
            expander.cancel();
         }
      }
      
      super.onDestroy();
   }


   /**
    * Called when a new Intent needs to be handled.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService delivers queued intents here one at a time on a single worker thread.
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel seen here wins even when a playlist was returned: it is dropped, status
            // becomes CANCELLED_LOADING and only an error broadcast is sent. The expander test
            // also covers an expander left from an earlier expand in this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
               // Operation was cancelled
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            
            if (loadedPlaylist != null) {
               if (loadedPlaylist != null) {
                  Intent responseIntent = new Intent();
                  responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced before the broadcast, so a receiver calling
                  // getCurrentPlaylist gets the new playlist.
                  currentPlaylist = loadedPlaylist;
                  responseIntent.putExtra(EXTRA_FILENAME, filename);
                  responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                  broadcastManager.sendBroadcast(responseIntent);
               }
            } else {
               // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
               Intent responseIntent = new Intent();
               responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
               responseIntent.putExtra(EXTRA_STATUS, status.name());
               responseIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(responseIntent);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist records
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_EXPAND.equals(action)) {
            String newPlaylistId = null;
            Playlist basePlaylist;
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
               // The expanded playlist keeps the base id, which error broadcasts after this point
               // carry.
               newPlaylistId = basePlaylist.id;
               // All four ids must name string-array resources; a missing extra reads as 0.
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty filename disables saving here; a null filename passes, and
               // savePlaylist then rejects it with ERROR_SAVING.
               boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Checked once before expanding starts; a cancel that arrives during expansion is
               // caught through expander.isCancelled below.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.id);
                  return;
               } else if (basePlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        // Id and name go through the constructor; these fields copy the remaining
                        // metadata from the base playlist.
                        expander.description = basePlaylist.description;
                        expander.options = basePlaylist.options;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;                        
                        
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
                     }  
                  }
               }
               // Cancellation is checked before the result, so a playlist built after a cancel is
               // discarded.
               if (expander != null && expander.isCancelled()) {
                  // Expansion cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, newPlaylistId);
                  return;
               }
               if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the expanded playlist before currentPlaylist is
                  // replaced by it.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  
                  if (expandedPlaylist != null) {
                     Intent responseIntent = new Intent();
                     responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast so receivers read the expanded playlist from
                     // getCurrentPlaylist.
                     currentPlaylist = expandedPlaylist;
                     responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(responseIntent);
                  }

               // Runs only when expansion produced a playlist, and overwrites EXPANDED with the
               // save's own status.
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {               
               // Expansion yielded nothing; the error carries the base id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, newPlaylistId);
            }
            } else {
               // No current playlist to expand, so the error carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
         }
      }
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
      // with an earlier intent.
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stops the service even with other intents queued; onDestroy then cancels what is
            // still running.
            stopSelf();
         }
      }

      // The super call still queues every intent, including cancels, which then reach
      // onHandleIntent as a no-op branch.
      return super.onStartCommand(intent, flags, startId);
   }

}
