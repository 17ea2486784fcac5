package com.SylaTia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen for one audio section. It lists the tracks, drives the bound AudioService
 * through start intents, mirrors the service's local broadcasts into the music controls, and
 * routes long-press actions (sounds, cache, track info) through the context menu. The activity's
 * Playlist and the service's Playlist may be one shared instance or two separate ones, and
 * isServicePlaylist decides whether the controls reflect playback at all.
 */
public class Audio590150 extends AndromoActivity implements View.OnClickListener,
                                                    PlaylistAdapter.ItemClickListener,
                                                    PlaylistAdapter.ContextMenuListener
{
   //
   //------------------------------------------------------------------------------------
   // Constants
   //
   private static boolean firstResume = true;

   // Parent checker implementation
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // pending permission request types (also used as permission request codes)
   private static final int ACTION_SET_RINGTONE = 1;
   /**
    * These values also serve as runtime-permission request codes, so onRequestPermissionsResult
    * can tell which sound to set. They must stay distinct from each other and from the base
    * class's own request codes, which fall through to super there.
    */
   private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
   private static final int ACTION_SET_ALARM_SOUND = 3;

   // dialog ids
   private static final int ID_TRACK_INFO_DIALOG = 2;
   /**
    * showDialog and onCreateDialog use these ids. The progress dialog (3) fetches the info, and
    * once the fetch finishes it is swapped for the info dialog (2).
    */
   private static final int ID_TRACK_INFO_PROGRESS = 3;

   // request code for the write settings screen
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   // context menu groups
   private static final int GROUP_RINGTONE = 1;
   /**
    * In the context menu the group id selects the action and the item id carries the playlist
    * index. onContextItemSelected depends on both, so group values must stay unique.
    */
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE_ITEM = 4;
   private static final int GROUP_TRACK_INFO = 6;
   private static final int GROUP_PLAY_LOCAL_MEDIA_FROM_SELECTED = 11;
   private static final int GROUP_DOWNLOAD_TRACK = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_PLAY_TRACK_FROM_HERE = 14;
   private static final int GROUP_PLAY_TRACKS_FROM_DEFAULT = 15;
   private static final int GROUP_PAUSE_TRACK_FROM_SELECTED = 16;
   private static final int GROUP_STOP_TRACK_FROM_SELECTED = 17;
   private static final int GROUP_UNBUFFER_TRACK_FROM_SELECTED = 18;
   private static final int GROUP_DELETE_FROM_CACHE = 19;


   //
   //------------------------------------------------------------------------------------
   // Members
   //
   private String statusText;

   /**
    * A single Toast instance is reused, so quick successive messages replace each other and do not
    * queue up.
    */
   private Toast toast = null;

   private int toolbarColor;
   /**
    * The high byte 0xDF is alpha 223 of 255, about 87 % opaque, on white. applyThemeColors
    * replaces both colors with theme colors as soon as onCreate runs.
    */
   private int activeColor = 0xDFffffff; // for buttons, titles...
   /**
    * Starts equal to activeColor. applyThemeColors looks for a dimmer variant in the toolbar theme
    * and keeps activeColor if there is none.
    */
   private int inactiveColor = 0xDFffffff; // for buttons with "off" states

   private LocalBroadcastManager localBroadcastManager;

   /**
    * serviceBound becomes true only in onServiceConnected. serviceBinding covers the gap between
    * bindService and that callback, so onStart does not bind twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean shareOptionVisible = true;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   private boolean cacheServiceBound;
   private boolean cacheServiceBinding;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private CacheSyncTask cacheSyncTask;

   /**
    * Toggled on each blink tick, so its value alternates between visible and invisible.
    * stopBlinking forces the view visible afterwards, whatever phase the blink stopped in.
    */
   private boolean titleBlinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * Each run flips the current-time view once. BlinkController decides when and how often it
    * runs. With no view yet the tick changes nothing, not even the flag.
    */
   private BlinkController blinkHelper = new BlinkController(
      new Runnable() {
         @Override
         public final void run() {
            if (timeCurrentView != null) {
               timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
               titleBlinkVisible = !titleBlinkVisible;
            }
         }
      });
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int displayRotation = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Track index requested through the launching intent's "AutoPlayTrack" extra, or -1 for none.
    * It is consumed once, either in onServiceConnected or in refreshPlaylistAdapter, whichever
    * finds both the playlist and the service first.
    */
   private int autoPlayTrack = -1;
   /**
    * -1 means no pending set-sound action. The pair is reset together everywhere.
    */
   private int pendingPermissionAction = -1;
   private int pendingPermissionType = -1;
   /**
    * -1 until onCreate resolves the app theme. Only the share fallback text uses it, to pick the
    * app name.
    */
   int defaultTheme = -1;
   private PlayerType playerType = PlayerType.STREAM;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainedInstance;
   private boolean refreshNeeded;
   private MenuItem refreshMenuItem;
   private boolean refreshAnimating;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private SeekBar seekBar;

   /**
    * True while the track info dialog is up, or should be restored after recreation. Both close
    * paths of that dialog clear it.
    */
   boolean trackInfoShowing;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * The item whose info the progress dialog should fetch. It must be set before
    * showDialog(ID_TRACK_INFO_PROGRESS), because onPrepareDialog reads it. It is saved in the
    * instance state so a rotation during the fetch restarts the fetch.
    */
   AudioItem pendingTrackItem;
   private AdController trackInfoCacheItem;
   TrackInfoTask trackInfoTask;
   private AudioItem trackInfoTags;
   /**
    * volatile so a write from another thread is seen on the UI thread. It is compared against a
    * stream URI to decide whether metadata is fetched again, and it is saved under the key
    * "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * Service connection for audio playback.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         // The binder hands over the service through serviceReference. The result can be null,
         // which is why every later use here tests audioService first.
         audioService = ((ServiceBinder<AudioService>)serviceBinder).serviceReference.get();

         // Controls are refreshed right away, before the playlist is reconciled, so they leave the
         // unbound state as soon as the binding exists.
         serviceBound = true;
         updatePlaybackControls();

         // If the service was left paused on this playlist, the current time starts blinking
         // again, as it does after a Paused broadcast.
         if ((audioService != null) &&
             isServicePlaylist() &&
             (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkHelper != null) {
               blinkHelper.start();
            }
         }

         // The two playlists are reconciled. A service with no playlist or an empty one adopts
         // this activity's playlist without auto-playing. A service holding the same playlist
         // lends its instance to the activity, so both share one current index, shuffle order and
         // player state.
         if ((playlist != null) && (audioService != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // retryCount is reset and auto-play turned off whenever the service receives or keeps
            // this playlist, so stale retries and auto-advance from an earlier session do not run
            // on it.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            } else {
               // use the service's instance if it holds the same playlist
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  // The adapter must switch to the service's instance too. Otherwise the list
                  // would highlight an index that no longer changes.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // A specific track from the launch intent wins over a generic pending auto-play, which
            // starts at index 0. Both flags are cleared so playback starts only once per launch.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               // play from the first track
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // update shuffle/repeat indicators
         updateShuffleIndicator(getShuffleModeOrDefault());
         // Indicators are refreshed after binding because the *OrDefault getters can fall back to
         // the service's modes.
         updateRepeatIndicator(getRepeatModeOrDefault());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared. audioService keeps its last value until onDestroy, so code
         // that checks only audioService != null can still reach the old instance.
         serviceBound = false;
      }
   }; // playbackConnection

   /**
    * Service connection for cache service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         // This connection records the cache service and its file names. onStart binds it, and
         // audioCacheService stays null until the binding is made, so every use checks for that.
         audioCacheService = ((ServiceBinder<AudioCacheService>)serviceBinder).serviceReference.get();

         cacheServiceBound = true;
         // set preferred file names
         audioCacheService.loadCache("audio_cache.dat");
         // Names are applied right after connecting, before any download or lookup goes through
         // this instance.
         audioCacheService.openCache("Audio590150_cache.dat");
         if (recyclerView.getAdapter() != null) {
            ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
         }
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         audioCacheService = null;
         // The cached track-info ad item belongs to the bound cache service and is dropped with
         // it.
         trackInfoCacheItem = null;
      }
   }; // cacheConnection

   //
   //endregion Members
   //------------------------------------------------------------------------------------

   /**
    * Get text for playing item.
    * @return A format string for title indicating the currently playing station.
    */
   private String getNowPlayingText(AudioItem item) {
      // Builds the share text for one item. Example: title "Rain", year "1999", album "Calm", no
      // artist gives "Rain (1999, Calm)". With only artist "Band" it gives "Rain (Band)". An item
      // with a stream URL also gets a space and its uri appended. An item without a title uses its
      // uri alone, and a null item yields an empty title. The result always goes through
      // R.string.listening_to.
      String title = "";
      if (item != null) {
         title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String year = item.year;
            String artist = item.artist;
            String album = item.album;
            boolean hasYear = ((year != null) && (year.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            if (hasYear || hasArtist || hasAlbum) {
               String metaText = (title + " (");
               if (hasYear) {
                  metaText += year;
                  if (hasArtist) {
                     metaText += (", " + artist);
                  }
                  if (hasAlbum) {
                     metaText += (", " + album);
                  }
               } else {
                  if (hasArtist) {
                     metaText += artist;
                     if (hasAlbum) {
                        metaText += (", " + album);
                     }
                  } else {
                     if (hasAlbum) {
                        metaText += album;
                     }
                  }
               }
               metaText += ")";

               title = metaText;
            }

            // append the item's URI when it has a shareable stream URL
            if (item.isRemote()) {
               // The space is added only when some text precedes the uri, so a title-less string
               // does not start with a space.
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
         } else {
            // no title, just use the URI
            title = "";
            if ((item.uri != null) && (item.uri.length() > 0)) {
               title = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, title);
   } // getNowPlayingText

   /**
    * Sets the specified sound for a Track in the Playlist.
    * @param requestType The set sound request type.
    * @param trackIndex The index of the Track in the Playlist.
    */
   private void requestSetAsSound(int requestType, int trackIndex) {
      // check if access to external storage allowed
      this.pendingPermissionAction = requestType;
      // The pending pair stores the request type (an ACTION_SET_* value) and the track index. The
      // runtime permission callback, the write-settings result and the confirm dialog all complete
      // later, and they need both values to resume or cancel the action. Despite its name,
      // pendingPermissionType holds the track index, not a sound type.
      this.pendingPermissionType = trackIndex;
      // Writing a track as a sound needs WRITE_EXTERNAL_STORAGE. If it is not granted yet, the
      // method asks for it and returns with the pending pair still set, so
      // onRequestPermissionsResult can finish the job.
      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown (the user denied the request before),
         // the app explains first through the confirm dialog. Only the positive button goes on to
         // the real request; any other outcome clears the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The positive branch passes pendingPermissionAction as the request code, which equals
            // requestType here. The code must stay one of ACTION_SET_RINGTONE,
            // ACTION_SET_NOTIFICATION_SOUND or ACTION_SET_ALARM_SOUND, because
            // onRequestPermissionsResult switches on it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          // request permission to access external storage
                                          ActivityCompat.requestPermissions(
                                             Audio590150.this,
                                             new String[]
                                                 {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                             pendingPermissionAction);
                                          break;

                                       case DialogInterface.BUTTON_NEGATIVE:
                                          // no access, cancel action
                                          pendingPermissionAction = -1;
                                          pendingPermissionType = -1;
                                          break;

                                       default:
                                          // cancel action
                                          pendingPermissionAction = -1;
                                          pendingPermissionType = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    // cancel action
                                    pendingPermissionAction = -1;
                                    pendingPermissionType = -1;
                                 }
                              });
         } else {
            // request permission to access external storage
            ActivityCompat.requestPermissions(
               this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestType);
         }

         // Returning here skips the reset below on purpose: the action is still waiting for the
         // permission answer.
         return;
      } else {
         // permission already granted, allow saving
         switch (requestType) {
            // The permission is already granted, so the sound is set at once. Each ACTION_SET_*
            // value maps to its RingtoneManager type, and any other value does nothing.
            case ACTION_SET_RINGTONE:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case ACTION_SET_NOTIFICATION_SOUND:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case ACTION_SET_ALARM_SOUND:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
      }

      // reset pending action
      pendingPermissionAction = -1;
      // Reached only on the granted path. The action is finished, so a later onActivityResult or
      // permission callback cannot repeat it.
      pendingPermissionType = -1;
   } // requestSetAsSound

   /**
    * Starts playlist manager to load playlist.
    * @param maxAgeMillis The maximum age allowed before the playlist file is considered stale.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      // The playlist manager service reloads the saved file only if it is older than maxAgeMillis.
      // 0 forces a reload, and the value 86400000 used by callers is 24 hours. The outcome comes
      // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
      Intent intent = new Intent(
         "com.SylaTia.Audio590150.PlaylistManager.action.LOAD",
         null,
         this,
         Audio590150_PlaylistManager.class);
      intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590150_playlist.json");
      // The file name must match the one used by savePlaylist and expandPlaylist, or loads and
      // saves would hit different files.
      intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   } // loadPlaylistIfStale

   /**
    * Updates dialog with metadata or download info.
    * @param item The AudioItem being viewed.
    * @param result The result of getting the metadata (or null if failed).
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult result) {
      // These are cleared before posting, so a configuration change after this point does not
      // restart the fetch from onSaveInstanceState.
      trackInfoTask = null;
      pendingTrackItem = null;
      final AudioItem tags = trackInfoTags;
      trackInfoTags = null;

      // Note: use handler in case this is from a background task
      if (handler != null) {
         // jump on the UI thread
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // close progress dialog
               removeDialog(ID_TRACK_INFO_PROGRESS);

               // A null result and the shared empty result both mean the metadata failed. Only the
               // item's own title is shown, and the stream section stays empty, so it is hidden.
               if ((result == null) || (result == DownloadResult.empty())) {
                  // metadata failed, show title only
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  // fill in fields
                  String newLine = System.getProperty("line.separator");
                  if (result.getSongTitle().length() > 0) {
                     // Example: item title "Station" and song "Song" become "Station", two line
                     // separators, then "Song".
                     trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Stream status reads online for any non-zero status. The listener lines
                  // are formatted through string resources, so the order of the format arguments
                  // must match those resources.
                  trackInfoShoutcast = getString(result.status != 0
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline) + newLine +
                  getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newLine +
                  getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newLine +
                  getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newLine +
                  getString(R.string.metadata_bitrate, result.bitrate);
               }
               trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
               trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
               trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               trackInfoShowing = true;
               showDialog(ID_TRACK_INFO_DIALOG);
               // A failed fetch records its uri, so the same stream is not fetched again.
               if (item.type.isLiveStream() && ((result == null) || (result == DownloadResult.empty())) &&
                   isNewBadHtml(item.uri)) {
                  lastBadHtml = item.uri;
               }
            }
         }); // post
      }
   } // showTrackInfo

   /**
    * Displays a toast with the given message.
    * @param message The message to show.
    */
   private void showToast(String message) {
      // Null and empty messages are ignored, so callers may pass an optional message straight
      // through.
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   } // showToast

   /**
    * Sets shuffle mode.
    * @param shuffleMode The type of shuffling.
    * @param message Message to display (or null for none).
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // update local playlist
      if (playlist != null) {
         // The local playlist is reshuffled every time SHUFFLE is chosen, even if it was already
         // in shuffle mode.
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // update playlist on service if present
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // shuffle if using different playlist
            if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
               // When both sides share one instance, or the service already has the same order,
               // the shuffle at the top is enough. A second shuffle would give the service a
               // different order from the list on screen.
               servicePlaylist.shuffle();
            }
         }
      }

      // update shuffle indicator
      updateShuffleIndicator(shuffleMode);

      // save state
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            // The enum name is stored, and getSavedShuffleMode reads it back with valueOf.
            // Renaming a ShuffleMode constant would make a previously saved value fail to parse.
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
         }
      }

      // show message if present
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   } // setShuffleMode

   /**
    * Sets color of shuffle indicator based on the shuffle mode.
    * @param shuffleMode The shuffle mode in effect.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      // Only the SEQUENTIAL/SHUFFLE icon state is set here. The color filter with SRC_IN recolors
      // the whole icon.
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (shuffleMode) {
            case SEQUENTIAL:
               // set disabled color and icon
               color = inactiveColor;
               button.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;

            case SHUFFLE:
               // set active/highlighted color
               color = activeColor;
               break;

            // An unknown mode is shown like SEQUENTIAL, and the method returns after applying the
            // filter itself.
            default:
               // set disabled color/no shuffle icon
               button.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   } // updateShuffleIndicator

   /**
    * Sets repeat mode.
    * @param repeatMode The repeat playback mode.
    * @param message Message to display (or null for none).
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // update playlist on service
      if (audioService != null) {
         // The service gets the mode through its setter. The local playlist gets the field,
         // because the two may be different instances.
         audioService.setRepeatMode(repeatMode);
      }

      // update local playlist
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      // update repeat indicator
      updateRepeatIndicator(repeatMode);

      // save state
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            // Stored by enum name, read back with valueOf in getSavedRepeatMode. The same renaming
            // caveat applies as for PLAYLIST_MODE.
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }

      // show message if present
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   } // setRepeatMode

   /**
    * Sets color of repeat indicator based on the repeat mode.
    * @param repeatMode The repeat mode in effect.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      // OFF and unknown modes use the plain repeat icon with the inactive color. ONE_TRACK uses
      // the single-track icon, and ALL_TRACKS the plain icon, both in the active color.
      ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null) {
         int color;
         switch (repeatMode) {
            case OFF:
               // set disabled color and icon
               color = inactiveColor;
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;

            case ONE_TRACK:
               // set active/highlighted color
               color = activeColor;
               // set single track icon
               image.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               break;

            case ALL_TRACKS:
               // set repeat all icon with primary color filter, then active color
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;

            default:
               // set disabled color and repeat indicator icon
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }

         // This SRC_IN filter is the last one applied, so it decides the final color for OFF,
         // ONE_TRACK and ALL_TRACKS.
         image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   } // updateRepeatIndicator

   /**
    * Shows confirmation dialog.
    * @param message The message to ask the user.
    * @param clickListener The callback for the dialog buttons.
    * @param cancelListener The callback when the dialog is cancelled.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // The same click listener is handed over for the dialog's buttons. Callers tell the buttons
      // apart by the which argument, and every non-positive outcome cancels their pending action.
      new android.support.v7.app.AlertDialog.Builder(this).
         setMessage(message).
         setPositiveButton(android.R.string.ok, clickListener).
         setNegativeButton(android.R.string.cancel, clickListener).
         setOnCancelListener(cancelListener).
         create().show();
   } // showConfirmDialog

   /**
    * Show play/pause and hide pause/play buttons according to the playback state.
    * @param isPlaying Play state.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      // Playback counts only when the service is on this activity's playlist. Otherwise the play
      // button shows even while the service plays something else.
      final boolean playing = (isPlaying && isServicePlaylist());
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   } // updatePlayPauseButtons

   /**
    * Check if current HTML is 'new'.
    * @param current String containing current URI to get.
    * @return True if new.
    */
   private boolean isNewBadHtml(String current) {
      // True for a non-null URI that differs from lastBadHtml. A null URI always gives false.
      return ((current != null) && (current.equals(lastBadHtml) == false));
   }

   //region Permissions
   //-----------------------------------------------------------------------------------
   //

   /**
    * Asks the user to allow writing system settings, opening the system settings screen
    * for this package when confirmed.
    * @param sourceAction The pending set sound action.
    * @param sourceIndex The zero-based track index.
    */
   private void requestWriteSettingsPermission(int sourceAction, int sourceIndex) {
      // The pending pair is kept through the trip to the system settings screen, so
      // onActivityResult can resume the same action and track.
      this.pendingPermissionAction = sourceAction;
      this.pendingPermissionType = sourceIndex;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     // cancel action
                     pendingPermissionAction = -1;
                     pendingPermissionType = -1;
                     break;

                  case DialogInterface.BUTTON_POSITIVE: {
                     // start settings panel for package
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens the write-settings page for this app. It must match
                     // the application id.
                     intent.setData(Uri.parse("package:com.SylaTia"));
                     // The result comes back to onActivityResult with code 50. That code differs
                     // from the permission codes 1 to 3, which use a separate callback.
                     startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  }
                  break;

                  default:
                     // cancel action
                     pendingPermissionAction = -1;
                     pendingPermissionType = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // cancel action
               pendingPermissionAction = -1;
               pendingPermissionType = -1;
            }
         });
   } // requestWriteSettingsPermission

   /**
    * Checks if permission has been granted to write settings.
    * @return A boolean indicating whether the app can write settings.
    */
   private boolean canWriteSettings() {
      // Runtime write-settings approval exists only from API 23 (M). Older versions always report
      // true.
      return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
             Settings.System.canWrite(this);
   } // canWriteSettings

   /**
    * Checks whether the device has telephony.
    * @return True if a phone type is present (or unknown).
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
      // hides the ringtone option and blocks setting a ringtone.
      return (telephonyManager == null) ||
             (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   } // hasTelephony

   /**
    * Checks whether external storage is mounted.
    * @return True if mounted.
    */
   private static boolean hasExternalStorage() {
      // Only the fully mounted, writable state counts. Read-only and other states return false.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   } // hasExternalStorage

   //
   //endregion Permissions
   //-----------------------------------------------------------------------------------

   //region overrides Activity
   //-----------------------------------------------------------------------------------
   //

   /**
    * Receive result (used to get the result of requesting permission to write settings).
    * @param requestCode The requested code.
    * @param resultCode The result code from targeted application.
    * @param data The data intent.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The resultCode from the settings screen is ignored on purpose: that screen has no
      // meaningful result code, so canWriteSettings is checked again instead.
      switch (requestCode) {
         case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
               // The action resumes only if both halves of the pending pair survived. It goes
               // through requestSetAsSound, which may still have to ask for the storage
               // permission.
               if ((pendingPermissionAction != -1) && (pendingPermissionType != -1)) {
                  requestSetAsSound(pendingPermissionAction, pendingPermissionType);
               }
            } else {
               // reset pending action
               pendingPermissionAction = -1;
               pendingPermissionType = -1;
            }
            break;

         default:
            break;
      }

      // Other request codes and this one are all passed on to the base class as well.
      super.onActivityResult(requestCode, resultCode, data);
   } // onActivityResult

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Music controls click handler.
    * @param view The view that was clicked.
    */
   @Override
   public void onClick(View view)
   {
      // All music control buttons share this listener and are told apart by view id.
      if (view != null) {
         // get the resource id to determine command
         int resId = view.getId();

         if (resId == R.id.play) {
            // handle play button
            if (audioService != null) {
               // Play always hands this activity's playlist to the service, replacing whatever it
               // held, and starts at the playlist's current index. Without a playlist it starts at
               // 0.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;

               // start playback at current track
               Intent intent = new Intent(audioService.getPlayAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               intent.putExtra(
                  "com.SylaTia.extra.TRACK_INDEX",
                  ((playlist != null) ? playlist.getCurrentIndex() : 0));
               // Player type 0 is sent with every play and start intent in this class.
               intent.putExtra(
                  "com.SylaTia.extra.PLAYER_TYPE",
                  0);
               startService(intent);

               // log event: track played
               getEventAction();
               getActivityTitleForAnalytics();
            }
         } else if (resId == R.id.pause) {
            // handle pause button
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               startService(intent);
            }
         } else if (resId == R.id.stop) {
            // handle stop button
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               startService(intent);
            }
         } else if (resId == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // move just the local cursor and redraw the list, without touching playback.
            if (isServicePlaylist()) {
               // handle previous button: send intent to the playback service
               Intent intent = new Intent(audioService.getPreviousAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               startService(intent);
            } else {
               // Stepping the local list has no effect on the service's playlist when the two are
               // separate instances.
               if (playlist != null) {
                  // update playlist only
                  playlist.previous();

                  // refresh UI
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (resId == R.id.next) {
            // Next uses the MANUAL advance type locally, so Playlist can treat a user step
            // differently from an automatic one.
            if (isServicePlaylist()) {
               // handle next button: send intent to the playback service
               Intent intent = new Intent(audioService.getNextAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  // update playlist only
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  // refresh UI
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (resId == R.id.indicator_shuffle) {
            // handle shuffle button: get current mode and reverse it
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

            // set new mode
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               // set shuffle mode, toast on
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            } else {
               // set sequential mode, toast off
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
            }
         } else if (resId == R.id.indicator_repeat) {
            // handle repeat button: cycle through the modes
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

            // set new mode
            switch (repeatMode) {
               // The button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each step shows a
               // toast.
               case OFF:
                  // set repeat current song mode, toast
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  // set repeat all songs mode, toast
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  // set repeat off mode, toast
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         } // if (resId == R.id.indicator_shuffle,etc.)
      } // view != null
   } // onClick

   /**
    * Called when the user long-presses a playlist item.
    * Adds the appropriate menu items to the context menu:
    * <ul>
    * <li>Group 1: Ringtone</li>
    * <li>Group 2: Notification sound</li>
    * <li>Group 3: Alarm sound</li>
    * <li>Group 4: Share</li>
    * <li>Group 6: Show info</li>
    * <li>Groups 11, 12, 13 and 19: Download and play, download, cancel download, delete download</li>
    * </ul>
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, final int index)
   {
      // Nothing is added for an invalid index or a missing playlist, so no menu appears. Every
      // entry carries the index as its item id, and onContextItemSelected reads it back from
      // there.
      if ((playlist != null) && (playlist.isValidIndex(index))) {
         // add menu items
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item itself exists.
            menu.add(GROUP_TRACK_INFO, index, 0,
                     R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a telephony-capable device, the same check
         // setTrackAsSound makes later.
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION, index, 0,
                     R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(GROUP_ALARM, index, 0,
                     R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(GROUP_SHARE_ITEM, index, 0,
                     R.string.audio_context_menu_share);
         }

         // A remote file can be downloaded (and played), its download cancelled while it runs,
         // and the downloaded file deleted.
         if ((item != null) && item.isCacheable() && (item.type.isLiveStream() == false)) {
            CacheItem.CacheState cacheState = (audioCacheService != null)
                                              ? audioCacheService.getItem(item.uri).state
                                              : CacheItem.CacheState.NONE;
            if ((cacheState == CacheItem.CacheState.QUEUED) ||
                (cacheState == CacheItem.CacheState.DOWNLOADING)) {
               menu.add(GROUP_CANCEL_DOWNLOAD, index, 0,
                        R.string.audio_context_menu_cancel_download);
            } else if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)) {
               menu.add(GROUP_DELETE_FROM_CACHE, index, 0,
                        R.string.audio_context_menu_delete_download);
            } else {
               menu.add(GROUP_PLAY_LOCAL_MEDIA_FROM_SELECTED, index, 0,
                        R.string.audio_context_menu_download_and_play);
               menu.add(GROUP_DOWNLOAD_TRACK, index, 0,
                        R.string.audio_context_menu_download);
            }
         }
      } // if ((playlist != null)...)
   } // onCreateItemContextMenu

   /**
    * Creates the application's options menu from XML resources (onPrepareOptionsMenu is
    * called automatically thereafter).
    * @param menu Menu to use to add options menu items.
    * @return true (show the menu).
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      // get inflater for creating menu items
      final MenuInflater inflater = getMenuInflater();

      // add items from resources
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // update "Share..." item
      if (shareOptionVisible) {
         // The share action shows in the toolbar with its own icon. When sharing is turned off,
         // the item is removed from the menu altogether.
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // get reference to refresh menu item if used, else remove menu item
      if (refreshNeeded) {
         // The reference is kept so the refresh spinner can be started and stopped later.
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spin requested before the menu existed, or saved across recreation, starts now that
         // the item is available.
         if (refreshAnimating) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         // Non-expandable playlists never refresh, so the item is removed and the reference
         // cleared. With the reference null, stopRefreshAnimation only resets the flag.
         menu.removeItem(R.id.refresh);
      }

      // The base class receives the inflater and menu to add its own items.
      return super.onCreateOptionsMenu(inflater, menu, false);
   } // onCreateOptionsMenu

   /**
    * Showing advertisement after a delay.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // load ad
      AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Called by the Android runtime when a context menu item is clicked.
    * @param menuItem Menu item clicked.
    * @return boolean True if menu item handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id is the playlist index set in onCreateContextMenu. -1 marks items that did not
      // come from this menu, and those go to the base class.
      int index = menuItem.getItemId();
      if (index != -1) {
         int contextGroup = menuItem.getGroupId();
         switch (contextGroup) {
            // The item is stored first, because the progress dialog's onPrepareDialog reads
            // pendingTrackItem to start the fetch.
            case GROUP_TRACK_INFO: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     // set item so that the progress dialog knows what to load
                     pendingTrackItem = item;

                     // the progress dialog starts getting the info
                     showDialog(ID_TRACK_INFO_PROGRESS);
                  }
               }
            }
            break;

            // The enabled flags are checked again because the menu may have been built under other
            // settings. Write-settings approval is needed before the storage permission step.
            case GROUP_RINGTONE: {
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetAsSound(ACTION_SET_RINGTONE, index);
                  } else {
                     requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                  }
               }
            }
            break;

            case GROUP_NOTIFICATION: {
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetAsSound(ACTION_SET_NOTIFICATION_SOUND, index);
                  } else {
                     requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                  }
               }
            }
            break;

            case GROUP_ALARM: {
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetAsSound(ACTION_SET_ALARM_SOUND, index);
                  } else {
                     requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
                  }
               }
            }
            break;

            case GROUP_SHARE_ITEM: {
               if (shareMenuEnabled) {
                  //region Share Item In Playlist
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(index);
                     if (item != null) {
                        String text = getNowPlayingText(item);
                        if (text.length() == 0) {
                           // use app name as fallback
                           text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultTheme));
                        }
                        // A plain-text send intent opens the system share chooser.
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
                  //endregion Share Item In Playlist
               }
            }
            break;

            case GROUP_PLAY_LOCAL_MEDIA_FROM_SELECTED: {
               //region Play Local Media From Selected
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     // Live streams cannot be downloaded, so only finite downloadable items get
                     // here.
                     if (item.isCacheable() && (item.type.isLiveStream() == false)) {
                        // get a unique identifier to tag the request
                        int requestCode = IdGenerator.next();

                        // create intent for playing local file
                        Playlist selectedPlaylist = playlist;
                        String fileTitle = item.title;
                        // This intent is the action the cache service fires once the file is
                        // cached. It tells AudioService which playlist, index and title to play.
                        // The playlist-load pending intent lets the service rebuild the playlist
                        // if it is no longer in memory.
                        Intent autoPlayIntent = new Intent("com.SylaTia.audio.action.PLAY",
                                                           null,
                                                           Audio590150.this,
                                                           AudioService.class);
                        autoPlayIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                           // Without a playlist id the service has only the manager prefix and the
                           // load intent to find the playlist.
                           autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID",
                                                   selectedPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio590150_PlaylistManager.getActionPrefix());
                        if ((fileTitle != null) && (fileTitle.isEmpty() == false)) {
                           autoPlayIntent.putExtra("com.SylaTia.extra.TITLE", fileTitle);
                        }
                        // The load intent's file name must match the one used by
                        // loadPlaylistIfStale and savePlaylist.
                        Intent playlistLoadIntent =
                           Audio590150_PlaylistManager.loadIntent(
                              this, "Audio590150_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. Two
                        // PendingIntents with equal intents and the same code would resolve to one
                        // token, and a second download could then play the first track.
                        autoPlayIntent.putExtra(
                           "com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this,
                                                    IdGenerator.next(),
                                                    playlistLoadIntent,
                                                    0));

                        // create pending intent with the current request code
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               autoPlayIntent,
                                                                               0);
                        // With the cache service bound, the call goes straight to it. Otherwise
                        // the service is started with the same URI, auto-play flag and pending
                        // intent as extras.
                        if (pendingIntent != null) {
                           if (audioCacheService != null) {
                              // download (or use cached file) and play
                              audioCacheService.download(item.uri,
                                                         false,
                                                         true,
                                                         pendingIntent);
                           } else {
                              Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         this.getApplicationContext(),
                                                         AudioCacheService.class);
                              intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                              // auto play when downloaded (or already cached)
                              intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                              intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT",
                                              pendingIntent);

                              startService(intent);
                           }

                           // log event: local file played
                           getEventAction();
                           getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this,
                                          R.string.error_unable_to_start_audio_service,
                                          Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               //endregion Play Local Media From Selected
            }
            break;

            case GROUP_DOWNLOAD_TRACK: {
               //region Download Track
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  // Live streams and items that cannot be downloaded are ignored without a
                  // message.
                  if ((item != null) && item.isCacheable() && (item.type.isLiveStream() == false)) {
                     if (audioCacheService == null) {
                        // start audio cache service and download file
                        Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   this.getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                        intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                        startService(intent);
                     } else {
                        // A bound cache service only queues the item. The start intent path, with
                        // AUTOPLAY false, downloads without playing afterwards.
                        audioCacheService.download(item.uri);
                     }
                  }
               }
               //endregion Download Track
            }
            break;

            case GROUP_CANCEL_DOWNLOAD: {
               // Cancelling needs the bound instance. Without it the request does nothing.
               if ((playlist != null) && (audioCacheService != null)) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     audioCacheService.cancelDownload(item.uri);
                  }
               }
            }
            break;

            // Both the "from here" and "from default" groups play the selected index.
            case GROUP_PLAY_TRACK_FROM_HERE: {
               playTrackAt(index);

               // log event: track played
               getEventAction();
               getActivityTitleForAnalytics();
            }
            break;

            case GROUP_PLAY_TRACKS_FROM_DEFAULT: {
               playTrackAt(index);

               // log event: track played
               getEventAction();
               getActivityTitleForAnalytics();
            }
            break;

            case GROUP_PAUSE_TRACK_FROM_SELECTED: {
               // Pause and stop act only when the service plays this very playlist and the
               // selected row is its current track. Other rows are ignored.
               if ((audioService != null) && (playlist != null) &&
                   (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);

                  // pause selected track
                  Intent intent = new Intent(audioService.getPauseAction(),
                                             null,
                                             Audio590150.this,
                                             audioService.getClass());
                  startService(intent);
               }
            }
            break;

            case GROUP_STOP_TRACK_FROM_SELECTED: {
               if ((audioService != null) && (playlist != null) &&
                   (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);

                  // stop selected track
                  Intent intent = new Intent(audioService.getStopAction(),
                                             null,
                                             Audio590150.this,
                                             audioService.getClass());
                  startService(intent);
               }
            }
            break;

            case GROUP_UNBUFFER_TRACK_FROM_SELECTED:
               //region Un-Buffer Track From Selected
               if ((audioService != null) && (playlist != null)) {
                  boolean refresh = false;
                  // The current track of this playlist is rewound in the service and its cached
                  // progress cleared. Any other row only has its cached progress cleared, which
                  // needs the cache service. The list is redrawn only when something changed.
                  if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                      playlist.isCurrentIndex(index)) {
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);

                     // rewind playback service
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                     }

                     refresh = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setPosition(playlist.getUri(index), 0);

                     refresh = true;
                  }

                  if (refresh) {
                     // refresh display
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               //endregion Un-Buffer Track From Selected
               break;

            case GROUP_DELETE_FROM_CACHE: {
               //region Delete From Cache
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     // Without a bound cache service, deletion goes through a start intent with
                     // the item's URI.
                     if (audioCacheService == null) {
                        // start audio cache service to delete file
                        Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                                   null,
                                                   this.getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                        startService(intent);
                     } else {
                        audioCacheService.delete(item.uri);
                     }
                  }
               }
               //endregion Delete From Cache
            }
            break;

            // Groups not handled here belong to the base class's context menu.
            default:
               // none of the above, use base class handling
               return super.onContextItemSelected(menuItem);
         } // switch (contextGroup)
      } else {
         return super.onContextItemSelected(menuItem);
      }

      // Every group handled above reports the click as consumed, even when a check made it a
      // no-op.
      return true;
   } // onContextItemSelected

   /**
    * Called when the Activity is first created.
    * <ul>
    * <li>Sets up UI</li>
    * <li>Stores references to views</li>
    * <li>Hooks up listeners</li>
    * <li>Loads track list and sets up adapter</li>
    * <li>Retrieves and processes Intent information (if present)</li>
    * </ul>
    * @param savedInstanceState Previously saved instance data.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class sets the content view through setContentView(), so the views looked up
      // below exist from here on.
      super.onCreate(savedInstanceState);

      // use local manager to register notification events
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio590150_activity_title);

      // set up music controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The controls layout is inflated from the stub before any button lookup, because the play,
      // pause and other controls live inside it.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id declared in the inflated layout, instead of the stub's id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // hook up play and pause buttons
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      // hook up other buttons
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      ImageView image = (ImageButton)findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setOnClickListener(this);
      }

      // target recycler view for tracks and use linear layout manager
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The recycler is used without a null check here and in several handlers, so the layout must
      // contain R.id.recycler.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // set values
      if (defaultTheme == -1) {
         defaultTheme = AppInfo.getThemeId(this);
      }
      boolean restoringTrackInfo;
      // Restoring the info dialog counts if it was showing, or if a fetch was running (a saved
      // pending item). In both cases the playlist is reloaded at once, below.
      if (savedInstanceState != null) {
         // get dialog showing flag
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoShowing = restoringTrackInfo;
         // The bundle keys must match onSaveInstanceState exactly, including "LastBad7Html".
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // restore title
         statusText = savedInstanceState.getString("StatusText");
         // The last title shown is restored before the service reconnects, so the header is not
         // blank in between.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // restore progress state
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // Spinner and refresh state come from the bundle, so isExpandable is not evaluated again
         // on recreation.
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         pendingPermissionAction = savedInstanceState.getInt("PendingRequestCode", -1);
         pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      // -1 means no auto-play was requested.
      if (intent != null && savedInstanceState == null) {
         // check for arguments to autoplay
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // A generic auto-play never carries over from an earlier instance. Only an explicit track
      // index from the intent triggers playback.
      autoPlayPending = false;

      // With no load running, an expandable playlist is loaded or expanded in the background. A fixed
      // one is built synchronously from the resource arrays.
      if (Audio590150_PlaylistManager.isLoadingOrExpanding(this) == false) {
         // playlist manager is not loading, create now
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio590150_track_types,
            R.array.Audio590150_track_files);
         if (playlistExpandable) {
            // Expandable playlists get the refresh menu item.
            refreshNeeded = true;

            // load playlist (force reload when restoring track info)
            loadPlaylistIfStale((!trackInfoShowing && !restoringTrackInfo) ? 86400000L : 0L);
         } else {
            // build playlist from resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The key must match expandPlaylist's key so both produce the same playlist identity.
            expander.name = "Audio590150/playlist_47";
            expander = expander.addTracks(this,
                                          R.array.Audio590150_track_files,
                                          R.array.Audio590150_track_titles,
                                          R.array.Audio590150_track_descriptions,
                                          R.array.Audio590150_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            // Saved shuffle and repeat modes are applied at build time, so the first render
            // already shows them.
            expander.shuffleMode = getShuffleModeOrDefault();
            expander.repeatMode = getRepeatModeOrDefault();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            // populate playlist
            refreshPlaylistAdapter();
         }
      } else { // playlist manager is still loading or expanding
         // On a fresh start the flags come from the resources. On recreation they were restored
         // from the bundle above.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable =
               Playlist.isExpandable(
                  this,
                  R.array.Audio590150_track_types,
                  R.array.Audio590150_track_files);
         }

         // show spinner until playlist loaded
         if (Audio590150_PlaylistManager.isExpanding(this)) {
            // If the manager is still expanding the playlist, the spinner runs until its
            // broadcast arrives.
            startRefreshAnimation();
         }
      } // if (Audio590150_PlaylistManager.isLoadingOrExpanding(this) == false) [...] else

      // set stream volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // load ad
      AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

      // get rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay can yield null, and then the rotation stays -1.
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 selects the toolbar theme's colors. onToolbarSwatchReady may apply a palette color
      // later.
      applyThemeColors(-1);
   } // onCreate

   /**
    * Creates the dialog that was requested.
    * <p>
    * <strong>Note:</strong> this method is called as a result of calling <code>showDialog()</code>.
    * </p>
    * @param dialogId The id of the dialog to create.
    * @return An instance of the requested dialog
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog;
      switch (dialogId) {
         case ID_TRACK_INFO_DIALOG:
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id) {
                     // The button and the cancel path both clear the flag, so the dialog is not
                     // restored after rotation once it has been closed.
                     trackInfoShowing = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     trackInfoShowing = false;
                  }
               }).
               create();
            break;

         case ID_TRACK_INFO_PROGRESS:
            // Indeterminate, because the fetch reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the background task and clears the pending item so nothing is
                  // restored later. removeDialog discards the instance so the next showDialog
                  // builds a new one.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(ID_TRACK_INFO_PROGRESS);
                  }
               }
            });
            break;

         default:
            // call base class handling
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   } // onCreateDialog

   //region Handlers
   //-----------------------------------------------------------------------------------
   //

   /**
    * Cleans up resources associated with this instance prior to its destruction.
    */
   @Override
   public void onDestroy()
   {
      // clean up any pending task
      if (trackInfoTask != null) {
         // The task may still call back with this activity's fields, so it is cancelled before the
         // activity is destroyed.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;

      // The binding itself is released in onStop. Only the reference is dropped here.
      audioService = null;
      blinkHelper.stop();

      super.onDestroy();
   } // onDestroy

   /**
    * Options menu click handler.
    * @param item Item in options menu (selected by user).
    * @return Returns false to allow normal menu processing to proceed (for propagation),
    * true to consume it here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Items not handled below go to the base class. handled only stops items this method
      // consumed from going there too.
      boolean handled = false;

      // handle item
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            // This item only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh: {
            //region Refresh Playlist
            saveListScroll();

            // The list position is saved first, so the refreshed list can go back to it.
            expandPlaylist();

            // log event
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
            //endregion Refresh Playlist
         }
         break;

         case R.id.repeat_mode_all:
            // The repeat submenu counts as handled only with a playlist. Without one it falls
            // through to the base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.share: {
            //region Share Current Track
            String listeningTo = "";
            // The service's live text is preferred when a track is loaded. The placeholder "no
            // track" text is not shared.
            if ((audioService != null) && audioService.isPrepared()) {
               // try to get current track
               String trackTitle = audioService.getNowPlayingText();
               if ((trackTitle != null) && (trackTitle.length() > 0) &&
                   (trackTitle.equals(
                      getString(R.string.no_track)) == false)) {
                  listeningTo = getString(R.string.listening_to, trackTitle);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  // Only items with a stream URL get their uri appended.
                  if (audioItem.isRemote()) {
                     if (listeningTo.length() > 0) {
                        listeningTo += " ";
                     }
                     listeningTo += audioItem.uri;
                  }
               }

            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               listeningTo = getNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text falls back to "listening to" plus the app name, so the share text is
            // never empty.
            if (listeningTo.length() == 0) {
               // use app name as fallback
               listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
            }

            // launch intent
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);

            handled = true;
            //endregion Share Current Track
         }
         break;

         case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so the base class also sees them after the
            // mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop:
            //region Stop Playback
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          Audio590150.this,
                                          audioService.getClass());
               startService(intent);
            }
            // Reported as handled even without a service, so the base class never receives this
            // id.
            handled = true;
            //endregion Stop Playback
            break;

         default:
            // call base class handling
            break;
      }

      // Short-circuit: super runs only for items not handled here.
      return handled || super.onOptionsItemSelected(item);
   } // onOptionsItemSelected

   /**
    * Activity being paused for another.
    */
   @Override
   public void onPause()
   {
      // The list position and the playlist's player state are saved on every pause, because the
      // activity may be killed while paused.
      super.onPause();

      // save list scroll position
      saveListScroll();

      // Cleared here and set again only by onRetainCustomNonConfigurationInstance, which runs for
      // configuration changes.
      retainedInstance = false;
   } // onPause

   /**
    * Called prior to dialog showing that allows run-time data to be inserted.
    * Fills in the track info dialog, or starts getting the track info for the progress dialog.
    *
    * @param dialogId The id of the dialog that's about to be shown
    * @param dialog The dialog instance being shown
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      // showDialog reuses dialog instances, so the data for each showing is filled in here and not
      // in onCreateDialog.
      super.onPrepareDialog(dialogId, dialog);
      if (dialogId == ID_TRACK_INFO_DIALOG) {
         // Nothing is filled before the dialog view exists or while the dialog should not be
         // showing.
         if (trackInfoShowing && (trackInfoView != null)) {
            // title
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // An empty title falls back to the "no title" resource.
               tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                          trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section's heading, divider and text are shown or hidden together, and
            // empty values hide the section.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            // album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            // year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            // shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            // description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // restore the scroll position
                  final ScrollView scrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // The scroll is posted because the ScrollView has not been laid out during
                  // prepare, and scrollTo would be clamped to 0.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }

               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if (dialogId == ID_TRACK_INFO_PROGRESS) {
         // A null item means nothing to fetch. This happens when a saved dialog is restored
         // without a pending item, and the progress dialog is simply removed.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            // Live streams get station metadata from their URI. Other items get stream or file
            // info.
            if (item.type.isLiveStream()) {
               // A URI equal to lastBadHtml is not fetched again, and the dialog shows the title
               // only.
               if (isNewBadHtml(item.uri)) {
                  // start on background thread
                  pendingTrackItem = item;
                  StreamInfoTask.Listener metadataCallback =
                     new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
                        {
                           // show track info
                           showTrackInfo(item, result);
                        }
                     };
                  // The task is kept in trackInfoTask so cancelling the dialog or destroying the
                  // activity can stop it.
                  MetadataTask metadataTask = new MetadataTask(metadataCallback);
                  trackInfoTask = metadataTask;

                  metadataTask.execute(item.uri);
               } else {
                  // show title only
                  showTrackInfo(item, DownloadResult.empty());
               }
            } else {
               // start on background thread
               pendingTrackItem = item;
               StreamInfoTask.Listener downloadCallback =
                  new StreamInfoTask.Listener() {
                     @Override
                     public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
                     {
                        trackInfoTags = tags;
                        // show track info
                        showTrackInfo(item, result);
                     }
                  };
               // Bundled assets are read through an AssetFileDescriptor. Everything else is
               // fetched by URI.
               if (item.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(downloadCallback);
                  trackInfoTask = assetInfoTask;

                  // open the file
                  try {
                     String assetName = item.uri;
                     // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                     // folder opens the uri as it is.
                     String assetFolder = (playlist != null) ? playlist.folder : null;
                     if ((assetFolder != null) && ("".equals(assetFolder) == false)) {
                        assetName = assetFolder + "/" + assetName;
                     }
                     // openFd fails for a missing asset, and also for one stored compressed in the
                     // package. Both end in the catch below.
                     AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                     assetInfoTask.execute(descriptor);
                  } catch (IOException ioe) {
                     ioe.printStackTrace();

                     // use title only
                     trackInfoTask = null;
                     // The fields are cleared before posting, like in showTrackInfo, so a restore
                     // does not retry a failed open.
                     pendingTrackItem = null;
                     if (handler != null) {
                        // Posted so the progress dialog is swapped only after the current prepare
                        // call returns.
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              // close progress dialog
                              removeDialog(ID_TRACK_INFO_PROGRESS);

                              // metadata failed, show title only
                              trackInfoTitle = item.title;
                              trackInfoShoutcast = "";
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;

                              trackInfoShowing = true;
                              showDialog(ID_TRACK_INFO_DIALOG);
                              isNewBadHtml(item.uri);
                           }
                        }); // post
                     }
                  } // catch
               } else {
                  StreamInfoTask streamInfoTask = new StreamInfoTask(downloadCallback);
                  trackInfoTask = streamInfoTask;

                  streamInfoTask.execute(item.uri);
               }
            }
         } else {
            // Removal is posted so it runs after showDialog has finished showing this instance.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     // close progress dialog
                     removeDialog(ID_TRACK_INFO_PROGRESS);
                  }
               });
            }
         }
      }
   } // onPrepareDialog

   /**
    * Called just before menu shown to set current states.
    * @param menu Options menu.
    * @return True to display the menu
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // check active shuffle/repeat menu items per current state
      MenuItem subItem;
      SubMenu subMenu;
      Playlist.ShuffleMode shuffleMode;
      // Checks the submenu entry for the current mode. Any mode other than SEQUENTIAL checks
      // "shuffle on".
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               subItem = subMenu.findItem(R.id.shuffle_mode_off);
            } else {
               subItem = subMenu.findItem(R.id.shuffle_mode_on);
            }
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            int itemId;
            // Modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            subItem = subMenu.findItem(itemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   } // onPrepareOptionsMenu

   /**
    * Receives the result of requesting permission to write external storage.
    * @param requestCode The request code (the pending set sound action).
    * @param permissions The permissions asked for.
    * @param grantResults The requested results
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
   {
      // The request code is the ACTION_SET_* value passed to requestPermissions, and the track
      // index is taken from the pending pair.
      switch (requestCode) {
         case ACTION_SET_RINGTONE:
            // An interrupted request delivers empty arrays. That counts as denied, so nothing is
            // set.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case ACTION_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case ACTION_SET_ALARM_SOUND:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            // Codes that are not set-sound requests belong to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // reset
      pendingPermissionAction = -1;
      // Always reset, granted or not, so a pending action can never fire twice.
      pendingPermissionType = -1;
   } // onRequestPermissionsResult

   /**
    * Reloads or re-expands the playlist when the activity comes back into view.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists can change while the activity is stopped, so only they are
      // refreshed on return.
      if (playlistExpandable) {
         // Ad state is reset only when the activity returns with an expandable playlist.
         AdManager.refresh();
         // An expanded playlist is expanded again. A saved one is reloaded if older than 24 hours
         // (86400000 ms).
         PlaylistStatus status = Audio590150_PlaylistManager.getStatus(this);
         // refresh playlist if expanded
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(86400000L);
         }
      }
   } // onRestart

   /**
    * Restore UI when rotating.
    * @param savedInstanceState Cached state from when device was rotated
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // The base class restores standard view state. The track info dialog is refilled by
      // onPrepareDialog.
      super.onRestoreInstanceState(savedInstanceState);

      // track info dialog handled in onPrepareDialog
   } // onRestoreInstanceState

   /**
    * Handle when rotating.
    * @return An object containing the instance's UI and state.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set only on configuration-change retention. onPause clears it again.
      retainedInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Activity being resumed from another.
    */
   @Override
   public void onResume()
   {
      super.onResume();
   } // onResume

   /**
    * Saves the current state of the UI.
    * @param savedState Bundle to place the current state.
    */
   @Override
   public void onSaveInstanceState(Bundle savedState)
   {
      super.onSaveInstanceState(savedState);

      // save any data needed for the track info dialog
      if (pendingTrackItem != null) {
         // Saved only while a fetch is pending. onCreate treats its presence as a reason to
         // restore the dialog.
         savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      // Key names must match the reads in onCreate.
      savedState.putString("LastBad7Html", lastBadHtml);
      savedState.putBoolean("ShowingTrackInfo", trackInfoShowing);
      // The scroll position is read from the live view only while the dialog is showing. Otherwise
      // the previous value is kept.
      if (trackInfoShowing && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      // The text fields are saved even when the dialog is closed, so a later restore finds the
      // last fetched values.
      savedState.putString("TrackInfoTitle", trackInfoTitle);
      savedState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedState.putString("TrackInfoArtist", trackInfoArtist);
      savedState.putString("TrackInfoYear", trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", trackInfoDescription);

      // save progress state
      savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      // Saved so a recreated activity does not evaluate isExpandable again.
      savedState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // save title text
      savedState.putString("StatusText", statusText);
      savedState.putInt("PendingRequestCode", pendingPermissionAction);
      savedState.putInt("PendingRingtoneType", pendingPermissionType);
   } // onSaveInstanceState

   /**
    * Activity being started.
    */
   @Override
   public void onStart()
   {
      // playerType is read on every start from the podcast preferences.
      super.onStart();

      // get current player type
      playerType = PodcastPreferences.getPlayerType(this);

      // create connection to service to control audio playback
      if ((serviceBound == false) && (serviceBinding == false)) {
         // Set before bindService, so a second onStart before onServiceConnected does not bind
         // again.
         serviceBinding = true;
         Intent startIntent = new Intent(
            "com.SylaTia.audio.action.START",
            null,
            Audio590150.this,
            AudioService.class);
         // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then reconciles the
         // playlist and runs any pending auto-play.
         startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
         bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // create connection to the cache service for downloads and download states
      if (cacheServiceBound == false && cacheServiceBinding == false) {
         cacheServiceBinding = true;
         bindService(new Intent("com.SylaTia.AudioCache.action.START",
                                null,
                                Audio590150.this,
                                AudioCacheService.class),
                     cacheConnection,
                     Context.BIND_AUTO_CREATE);
      }

      // setup audio service receiver for playback broadcasts
      if (audioServiceReceiver == null) {
         // The receivers use the local broadcast manager, so they only hear broadcasts from inside
         // this app. Each is registered once per start and set to null in onStop so the next
         // onStart registers it again.
         IntentFilter intentFilter = new IntentFilter(
            "com.SylaTia.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
         // also for any errors
         intentFilter.addAction("com.SylaTia.broadcast.ERROR");
         intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            // registerReceiver needs the manager created in onCreate, so onStart must keep running
            // after onCreate.
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // setup receiver for set ringtone broadcasts
      if (setRingtoneReceiver == null) {
         // Results of the set-ringtone service arrive here.
         IntentFilter intentFilter = new IntentFilter(
            "com.SylaTia.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
         intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // setup receiver for playlist manager broadcasts
      if (playlistManagerReceiver == null) {
         // All playlist manager outcomes for this section arrive here: loaded, not loaded, saved,
         // expanded and error.
         IntentFilter intentFilter = new IntentFilter(
            "com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.SylaTia.Audio590150.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // setup receiver for cache service broadcasts
      if (audioCacheServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(
            "com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
         intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
      }

      // Before the binding completes this shows the disabled, "no track" state.
      updatePlaybackControls();
   } // onStart

   /**
    * Activity stopped.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // only save playlist if expandable
      if (playlistExpandable) {
         // An expandable playlist is saved on every stop unless a save is already running. Two
         // saves of the same file at once are avoided that way.
         if (Audio590150_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
         }
      }

      // clean up any pending task
      if (cacheSyncTask != null) {
         // The sync task reads activity fields in the background, so it is cancelled before the
         // references it relies on go away.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // unbind from the audio playback service
      if (serviceBound || serviceBinding) {
         // Unbinding keeps the service running if it was started. Playback continues while the
         // screen is hidden.
         unbindService(playbackConnection);
         serviceBound = false;
         // Both flags are cleared so the next onStart binds again.
         serviceBinding = false;
      }

      // unbind from the cache service
      if (cacheServiceBound || cacheServiceBinding) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheServiceBinding = false;
      }

      if (audioServiceReceiver != null) {
         // Unregistering mirrors onStart. The fields are set to null so onStart registers again.
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (audioCacheServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // clear references to UI components
      trackTitleView = null;
      // View references are dropped so they are looked up again after a restart. trackTitleView
      // being null also makes updatePlaybackControls rewrite the title.
      seekBar = null;

      // stop spinning
      stopRefreshAnimation();
   } // onStop

   /**
    * Applies the toolbar swatch colors to the music controls.
    *
    * @param vibrantColor The color selected as the vibrant swatch.
    * @param themeColor The theme's color to use based on the passed in vibrant color.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int themeColor)
   {
      // -1 means the palette produced no vibrant color, and the controls keep their background.
      if (vibrantColor != -1) {
         toolbarColor = vibrantColor;

         // use palette color for audio controls
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         // R.id.music_controls must name a LinearLayout in the inflated layout for the palette
         // color to apply.
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      // set title and other indicator colors
      applyThemeColors(themeColor);
   } // onToolbarSwatchReady

   /**
    * Does nothing when the user leaves the activity.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Sets the main content view (for use by base activity).
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   //
   //endregion Handlers
   //-----------------------------------------------------------------------------------

   //region Assist methods
   //-----------------------------------------------------------------------------------
   //

   /**
    * Applies passed (or default) colors to indicators, buttons and text.
    *
    * @param themeColor The color to use for themed elements (use -1 to use default
    * theme).
    */
   private void applyThemeColors(int themeColor) {
      // -1 asks for the toolbar theme's active color. Without a toolbar theme attribute,
      // activeColor keeps its current value.
      if (themeColor == -1) {
         int toolbarThemeAttr = (ThemeUtils.resolveResourceId(
            this, R.attr.toolbar_theme));
         // An attribute value of 0 means the theme does not define one.
         if (toolbarThemeAttr != 0) {
            // get appropriate theme
            Context appThemeContext = ThemeUtils.getThemedContext(
               this, toolbarThemeAttr);

            // use the theme's active color
            themeColor = ThemeUtils.getPrimaryColor(appThemeContext);

            // The resolved theme's active color becomes the control color.
            activeColor = themeColor;
         }
      } else {
         // An explicit color, such as a palette color from onToolbarSwatchReady, is used as it is.
         activeColor = themeColor;
      }

      // initialize now
      inactiveColor = activeColor;

      // try to get an inactive variant from the theme
      int toolbarThemeAttr = ThemeUtils.resolveResourceId(
         this, R.attr.toolbar_theme);
      // The inactive color falls back to activeColor when the theme has no inactive variant.
      if (toolbarThemeAttr != 0) {
         // get appropriate theme
         Context appThemeContext = ThemeUtils.getThemedContext(
            this, toolbarThemeAttr);

         // use theme's active color as the default if none found
         inactiveColor = ThemeUtils.getSecondaryColor(appThemeContext, activeColor);
      }

      // set actual colors now for play and pause buttons
      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      //region Set Active Color On Title Text And Time Counter
      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null) {
         text.setTextColor(activeColor);
      }
      text = (TextView)findViewById(R.id.time_current);
      if (text != null) {
         text.setTextColor(activeColor);
      }
      //endregion Set Active Color On Title Text And Time Counter

      //region Set Active Color On Previous And Next Images
      image = (ImageView)findViewById(R.id.prev);
      if (image != null) {
         image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.next);
      if (image != null) {
         image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      //endregion Set Active Color On Previous And Next Images

      //region Set Indicator Inactive Color
      image = (ImageView)findViewById(R.id.indicator_shuffle);
      // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
      // updateRepeatIndicator recolor them per mode.
      if (image != null) {
         image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      //endregion Set Indicator Inactive Color

      text = (TextView)findViewById(R.id.time_total);
      if (text != null) {
         text.setTextColor(activeColor);
      }
   } // applyThemeColors

   /**
    * Sets the selected track as the device's specified sound.
    *
    * @param trackIndex The track's index in the playlist.
    * @param type The Ringtone type (one of the following):
    *             <ul><li>{@link android.media.RingtoneManager#TYPE_NOTIFICATION}</li><li>{@link
    *             android.media.RingtoneManager#TYPE_ALARM}</li><li>{@link
    *             android.media.RingtoneManager#TYPE_RINGTONE}</li></ul>
    */
   private void setTrackAsSound(int trackIndex, int type) {
      // Order of checks: external storage mounted, playlist present, valid index, not a live
      // stream, and for ringtones a telephony-capable device. Each failure shows a specific toast.
      if (hasExternalStorage()) {
         // get current track
         if (playlist != null) {
            // An out-of-range index is treated like a missing item.
            AudioItem item = playlist.isValidIndex(trackIndex)
                             ? playlist.getItem(trackIndex)
                             : null;
            if (item != null) {
               // A live stream has no finite file to use as a sound.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream,
                                           getSoundTypeName(type)),
                                 Toast.LENGTH_LONG).show();
               } else {
                  // Notification and alarm sounds are still allowed on devices without telephony.
                  // Only ringtones are refused.
                  if ((hasTelephony() == false) &&
                      (type == RingtoneManager.TYPE_RINGTONE)) {
                     Toast toast =
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG);
                     toast.show();
                  } else {
                     // set specified source as the sound
                     Intent intent = new Intent(this,
                                                SetRingtoneService.class);
                     // SetRingtoneService receives the whole item plus the playlist folder, so it
                     // can resolve asset paths, and the RingtoneManager type. Its result comes
                     // back as a local broadcast.
                     intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder);
                     intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
      }
   } // setTrackAsSound

   /**
    * Sets the current time field text.
    *
    * @param timeText The text to display for the current time.
    */
   private void setCurrentTimeText(String timeText) {
      // Note: view may not have been laid out yet...
      if (timeCurrentView == null) {
         // The view is looked up lazily and cached. A lookup before the controls exist leaves it
         // null, and it is tried again on the next call.
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   } // setCurrentTimeText

   /**
    * Sets the total time field text.
    *
    * @param timeText The text to display for the total time.
    */
   private void setTotalTimeText(String timeText) {
      // Note: view may not have been laid out yet...
      if (timeTotalView == null) {
         timeTotalView = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(timeText);
      }
   } // setTotalTimeText

   /**
    * Plays the track at the given index through the playback service.
    *
    * @param index Track index.
    */
   private void playTrackAt(int index) {
      // set current track in playlist
      if (playlist != null) {
         // The index is set before the service call, so the list highlights the chosen row even
         // when no service is bound yet.
         playlist.setCurrentIndex(index);
      }

      // get track object from the adapter
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The adapter supplies the item. No adapter, or no item at that index, means nothing is
      // played.
      AudioItem audioItem = ((adapter != null) ? (AudioItem)adapter.getItem(index)
                                               : null);
      if ((audioItem != null) && (audioService != null)) {
         // The service always receives this activity's playlist before playing, which replaces any
         // other playlist it held.
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
         // This play intent carries no player type, unlike the play button's intent.
         intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
         startService(intent);

         // Setting this to null forces updatePlaybackControls to write the new track's title.
         trackTitleView = null;

         // Without a binding the play intent also serves as the bind intent. onServiceConnected
         // then refreshes the controls, so the method returns early.
         if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackControls();
      }
   } // playTrackAt

   /**
    * Starts option menu item refresh animation (or remembers to start it once the item exists).
    */
   private void startRefreshAnimation() {
      // Without the menu item yet, the request is remembered in refreshAnimating.
      // onCreateOptionsMenu starts the spin once the item exists.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         // Cleared after starting, so onCreateOptionsMenu does not start it a second time.
         refreshAnimating = false;
      } else {
         refreshAnimating = true;
      }
   } // startRefreshAnimation

   /* If playing, set progress to current and send for next update. */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         // Updates once per second while playing. Paused or stopped playback ends the chain, and
         // updatePlaybackControls starts it again.
         if (audioService != null) {
            if (seekBar != null) {
               int currentPosition = audioService.getCurrentPosition();
               // -1 means no position is available. It is passed on to the bar, and the time shows
               // "0:00".
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  // update playback current time display
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // 1000 ms gives one update per displayed second.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   }; // progressRunnable

   /**
    * Restores scrolling.
    */
   private void restoreListScroll() {
      // get list scroll position to restore
      SharedPreferences
         prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // 0 means the top of the list when nothing was saved.
         int index = prefs.getInt("listIndex", 0);

         // restore selection position
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   } // restoreListScroll

   /**
    * Saves list scroll position and the playlist's player state and current track.
    */
   private void saveListScroll() {
      if (layoutManager != null) {
         // -1 means no row is fully visible, for example when the list is empty, and it is stored
         // as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               prefsEditor.putInt("listIndex", position);
               if (playlist != null) {
                  // The player state is stored by enum name, and the current track index (possibly
                  // -1) goes alongside the scroll position.
                  prefsEditor.putString("playerState", playlist.playerState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity can be
               // killed.
               prefsEditor.commit();
            }
         }
      }
   } // saveListScroll

   /**
    * Persist the current playlist.
    */
   private void savePlaylist() {
      // start playlist manager to persist playlist
      Intent intent = new Intent(
         "com.SylaTia.Audio590150.PlaylistManager.action.SAVE",
         null,
         Audio590150.this,
         Audio590150_PlaylistManager.class);
      // The same file name as loadPlaylistIfStale and expandPlaylist.
      intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                      "Audio590150_playlist.json");
      // The manager reads the playlist from its static slot, so the slot must be set before the
      // service starts.
      Audio590150_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   } // savePlaylist

   /**
    * Updates seek bar, time counters, title and play/pause buttons from the service state.
    * Must be called from the UI thread.
    */
   private void updatePlaybackControls() {
      // set progress bar and time counters
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      // The bar is looked up again on each call, because onStop sets it to null.
      if (seekBar != null) {
         // While the service is missing or plays another playlist, the controls reset to a
         // disabled "no track" state. Blinking stops and the list redraws to drop any playing
         // highlight.
         if ((audioService == null) || (isServicePlaylist() == false)) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // display no track until actually starting
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            // The seek listener below is attached only when the service plays this playlist.
            return;
         }
         seekBar.setEnabled(true);

         // A track is loaded: the bar range follows the track duration, and the time labels follow
         // the service position.
         if (audioService.isPrepared()) {
            // getDuration gives the maximum progress value. The same units come back from
            // getCurrentPosition.
            seekBar.setMax(audioService.getDuration());

            // update text if no track shown
            if ((trackTitleView == null) ||
                (statusText == null) ||
                statusText.equals(getString(R.string.no_track))) {
               // The title is refreshed only when it is missing, has no view yet, or still shows
               // the "no track" placeholder. A title set by a broadcast is not overwritten.
               setTrackTitle(audioService.getNowPlayingText());
            }

            //region Update Current Time
            int currentPosition = audioService.getCurrentPosition();
            String currentTimeText;
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               currentTimeText = TimeFormatter.format(currentPosition);
            } else {
               seekBar.setProgress(0);
               currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);
            //endregion Update Current Time

            //region Update Total Time
            int totalTime = audioService.getDuration();
            setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
            //endregion Update Total Time

            // synchronize progress
            if (audioService.isPlaying()) {
               // Starts the one-second progress updates. Each call here adds another pending
               // update.
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }

         // have seekbar update the service as the user changes position
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only user drags seek. Programmatic setProgress calls arrive with fromUser false.
               if (fromUser && (audioService != null)) {
                  if (isServicePlaylist()) {
                     // The seek goes to the service only while it plays this playlist. The time
                     // label follows the drag in any case.
                     audioService.seekTo(progress);
                  }

                  // update local time
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });

         // update play/pause button visibility
         updatePlayPauseButtons(audioService.isPlaying());
      }
   } // updatePlaybackControls

   /**
    * Updates recycler adapter with (possibly) updated playlist.
    */
   private void refreshPlaylistAdapter() {
      // Without a recycler there is nothing to update, and no auto-play is attempted either.
      if (recyclerView == null) {
         return;
      } else if (recyclerView.getAdapter() == null) {
         // The adapter is created once. After that only its playlist is swapped, so the scroll
         // state and view holders are kept.
         recyclerView.setAdapter(
            new PlaylistAdapter(this, // context for creating inflater
                                this, // the click listener
                                this, // the context menu listener
                                playlist,
                                R.layout.audio_list_row_audio590150));
         ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            // The adapter receives the same instance that the activity holds.
            adapter.setPlaylist(playlist);
         }
      }

      // Scrolling is restored after every playlist change, so a reload does not jump to the top.
      restoreListScroll();

      // auto play now loaded
      if (playlist != null) {
         if (audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // Playback or a pause of this playlist is never taken over.
            if (autoPlayTrack >= 0) {
               boolean playlistInUse = playlist.isSamePlaylist(audioService.getPlaylist());
               // A service paused on this playlist keeps its pause, and the request is dropped.
               if (audioService.isStopped() ||
                   (audioService.isPaused() && (playlistInUse == false))) {
                  playTrackAt(autoPlayTrack);
               }
               // The track request is consumed whether or not playback started.
               autoPlayTrack = -1;
            } else if (autoPlayPending == false) {
               // No request pending, so there is nothing to reset.
               return;
            } else {
               boolean playlistInUse = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   (audioService.isPaused() && (playlistInUse == false))) {
                  playTrackAt(0);
               }
            }
            // Reached only with a service. Without one the request survives until
            // onServiceConnected.
            autoPlayPending = false;
         }
      }
   } // refreshPlaylistAdapter

   /**
    * Start playlist expander service.
    */
   private void expandPlaylist() {
      // The application context is used so the service intent does not refer to this activity
      // instance.
      Intent expandIntent = new Intent(
         "com.SylaTia.Audio590150.PlaylistManager.action.EXPAND",
         null,
         this.getApplicationContext(),
         Audio590150_PlaylistManager.class);

      // configure the expander
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio590150/playlist_47";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleModeOrDefault();
      expander.repeatMode = getRepeatModeOrDefault();
      expander.ownerClassName = getClass().getName();
      // The manager is given an empty playlist with this section's key and modes. The service
      // fills it from the resource arrays passed below.
      Audio590150_PlaylistManager.setLoadedPlaylist(expander.build());

      // add extras describing the desired playlist and tracks
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio590150_track_files);
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio590150_track_titles);
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio590150_track_descriptions);
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio590150_track_types);
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                            "Audio590150_playlist.json");
      // The manager saves after expanding, which is why the EXPANDED handler does not call
      // savePlaylist.
      expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // start intent service for expanding
      startService(expandIntent);

      // spin until expanded
      startRefreshAnimation();
   } // expandPlaylist

   /**
    * Stops progress spinning in toolbar.
    */
   private void stopRefreshAnimation() {
      // With no menu item the flag is still cleared, so a deferred spin does not start later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared in every case, so onCreateOptionsMenu will not restart a spin that was stopped.
      refreshAnimating = false;
   } // stopRefreshAnimation

   /**
    * Displays the indicated track title.
    * @param title The title of the playing track
    */
   private void setTrackTitle(String title) {
      // keep for recreating
      statusText = title;

      // Note: view may not have been laid out yet...
      if (trackTitleView == null) {
         // statusText is kept even when the view is not there yet, so the title survives
         // recreation and the next lookup.
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   } // setTrackTitle

   /**
    * Gets type name for specified source.
    * @param type The Ringtone type (one of the following):
    *             <ul><li>{@link android.media.RingtoneManager#TYPE_NOTIFICATION}</li><li>{@link
    *             android.media.RingtoneManager#TYPE_ALARM}</li><li>{@link
    *             android.media.RingtoneManager#TYPE_RINGTONE}</li></ul>
    * @return A resource loaded string with the name of the type.
    */
   private String getSoundTypeName(int type) {
      // match request to name
      int typeResId;
      // Maps a RingtoneManager type to its display name.
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;

         default:
            // Only the three RingtoneManager types used by this class are accepted. Any other
            // value throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " +
                                               String.valueOf(type));
      }

      return getString(typeResId);
   } // getSoundTypeName

   /**
    * Gets the shared preferences for player settings.
    * @return The preferences.
    */
   private SharedPreferences getPlayerPreferences() {
      // Mode 0 is MODE_PRIVATE. The file name is shared with other audio screens that use the same
      // name.
      return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
   } // getPlayerPreferences

   /**
    * Gets the saved repeat mode, else the playlist's or service's, else off.
    * @return The repeat mode.
    */
   private Playlist.RepeatMode getRepeatModeOrDefault() {
      // getSavedRepeatMode falls back to OFF for a missing key, so the playlist and service
      // fallbacks apply only when the preferences object is null.
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   } // getRepeatModeOrDefault

   /**
    * Gets the saved shuffle mode, else the playlist's or service's, else sequential.
    * @return The shuffle mode.
    */
   private Playlist.ShuffleMode getShuffleModeOrDefault() {
      // Same rule as getRepeatModeOrDefault: a missing key already gives SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   } // getShuffleModeOrDefault

   /**
    * Reads the repeat mode from the player preferences.
    * @return The saved repeat mode, or null without preferences.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
      // constant name.
      SharedPreferences prefs = getPlayerPreferences();
      return (prefs != null)
             ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
             : null;
   } // getSavedRepeatMode

   /**
    * Reads the shuffle mode from the player preferences.
    * @return The saved shuffle mode, or null without preferences.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = getPlayerPreferences();
      // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
      // constant name.
      return (prefs != null)
             ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
             : null;
   } // getSavedShuffleMode

   /**
    * Checks whether the service is playing this activity's playlist.
    * @return True if the service uses the same playlist.
    */
   private boolean isServicePlaylist() {
      // This check decides whether service broadcasts, controls and seeking apply to this screen.
      // It is false without a service or a playlist.
      return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   } // isServicePlaylist

   /**
    * Stops blinking the current time and leaves it visible.
    */
   private void stopBlinking() {
      // Only a cached time view is reset. If the view was never looked up, blinking is left to the
      // helper.
      if ((blinkHelper != null) && (timeCurrentView != null)) {
         blinkHelper.stop();
         // Forced visible because the blink may have stopped on its invisible phase.
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   } // stopBlinking

   /**
    * Checks whether the cached file with the given name exists.
    * @param fileName The cached file name.
    * @return True if the cache service is bound and the file exists.
    */
   private boolean isCachedFilePresent(String fileName) {
      // False when the cache service is not bound or the name is null or empty.
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
             new File(audioCacheService.getDirectory(), fileName).exists();
   } // isCachedFilePresent

   /**
    * Cancels a running cache sync and starts a new one over the current playlist.
    */
   private void startCacheSync() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audioActivity = this;
      cacheSyncTask.execute();
   } // startCacheSync

   /**
    * Hands a loaded playlist to the service, keeping the service's current track and state
    * when the service is using the same playlist.
    * @param updated The loaded playlist.
    */
   private void updateServiceFromLoadedPlaylist(Playlist updated) {
      // Called after the activity has replaced its playlist with a loaded one. The service keeps
      // its current track in the new instance where possible.
      if ((audioService != null) && (updated != null)) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         // Without a service playlist, the updated playlist goes straight to the service.
         if (servicePlaylist != null) {
            Playlist.sync();
            // When the service's playlist is not the activity's instance, the rules below apply. A
            // playlist unrelated to the updated one is left with the service untouched.
            if (servicePlaylist.matches(playlist) == false) {
               if (servicePlaylist.isSamePlaylist(updated) == false) {
                  return;
               }
               // The service's index is kept if it still points at the item the service is
               // playing. Otherwise the item is searched for in the updated list, by item first
               // and then by uri.
               int currentTrack = servicePlaylist.getCurrentIndex();
               if ((currentTrack == -1) ||
                   (AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                      audioService.getCurrentItem()) == false)) {
                  // find track in updated (loaded) playlist
                  AudioItem serviceAudioItem = audioService.getCurrentItem();
                  if (serviceAudioItem != null) {
                     currentTrack = updated.indexOf(serviceAudioItem);
                     if (currentTrack == -1) {
                        currentTrack = updated.indexOfUri(serviceAudioItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }
               // An index of -1 or one out of range leaves the updated playlist's own current
               // index. Then the service's playback state is copied into it, and the service
               // receives it with retryCount reset.
               if (updated.isValidIndex(currentTrack)) {
                  updated.setCurrentIndex(currentTrack);
               }
            }

            // use service state
            updated.playerState = audioService.getState();
         }

         // update service with playlist
         audioService.setPlaylist(updated);
         audioService.retryCount = 0;
      }
   } // updateServiceFromLoadedPlaylist

   //
   //endregion Assist methods
   //-----------------------------------------------------------------------------------

   //region Tracking
   //-----------------------------------------------------------------------------------
   //

   /**
    * Gets the tracking category string to use for all analytics events.
    * @return The type name.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   } // getActivityTypeForAnalytics

   /**
    * Gets the screen tracking name to use for analytics reporting.
    * @return A resource loaded string with the title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio590150_activity_title);
   }

   /**
    * Gets the tracking action for playlist tap.
    * @return A string containing the action.
    */
   private static String getEventAction() {
      // The action string is "audio_event".
      String
         eventAction = ("Audio".toLowerCase() + "_event");
      return eventAction;
   }

   //
   //endregion Tracking
   //-----------------------------------------------------------------------------------

   //region overrides Item callback
   //-----------------------------------------------------------------------------------
   //

   /**
    * Single item click handler.
    * @param index Zero-based index in playlist (negative if not in playlist).
    */
   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes mean a row outside the playlist and are ignored.
      if (index < 0) {
         return;
      }

      playTrackAt(index);

      // log event: track played
      getEventAction();
      getActivityTitleForAnalytics();
   } // onItemClick

   //
   //endregion overrides Item callback
   //-----------------------------------------------------------------------------------

   //region overrides AndromoActivity
   //-----------------------------------------------------------------------------------
   //

   /**
    * Gets whether the toolbar/action bar for this activity is enabled.
    *
    * @return A boolean flag indicating whether the toolbar should be enabled for this
    * activity.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Gets whether this activity is a detail activity.
    *
    * @return False.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Gets whether toolbar supports custom window colors.
    * @return False.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Gets the list of parent classes to search when finding the parent activity.
    *
    * @return A non-null array of class names derived from Activity.
    */
   @Override
   public String[] getParentClassNamesArray() {
      // The names are read from a string-array resource. The base class searches them to find the
      // parent activity.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Specifies whether the parent activity can be reached from this instance.
    *
    * @return A boolean flag indicating whether the parent is reachable.
    */
   @Override
   protected boolean isParentReachable() {
      // use common method
      return parentChecker.isReachable(this, "material");
   }

   //
   //endregion overrides AndromoActivity
   //-----------------------------------------------------------------------------------

   //region Classes SetRingtoneReceiver, PlaylistManagerReceiver, AudioCacheServiceReceiver, AudioServiceReceiver
   //-----------------------------------------------------------------------------------
   //

   /**
    * Receiver for set ringtone service broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // get action from intent to choose proper handling
         String action = intent.getAction();
         // Both set-ringtone outcomes are accepted without further handling here.
         if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
         }
      } // onReceive
   } // SetRingtoneReceiver

   /**
    * Receiver for PlaylistManager callbacks.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // get action from intent to choose proper handling
         String action = intent.getAction();
         // Loaded: the activity switches to the loaded playlist and keeps the user's current
         // modes.
         if ("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            //region Handle Playlist Loaded Broadcast
            boolean replaceOnService = true;
            // Decided against the old playlist, before it is replaced. The service takes the new
            // one only if it holds no playlist or holds the same one as this activity.
            if ((audioService == null) ||
                ((audioService.getPlaylist() != null) &&
                 (audioService.getPlaylist().isSamePlaylist(playlist) == false))) {
               replaceOnService = false;
            }
            // Read before the replacement, so the modes stored in the loaded file do not override
            // the user's current choice.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            // The manager hands the result over through its static slot. Null means the load
            // produced nothing, and the current playlist stays.
            Playlist loadedPlaylist = Audio590150_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               // replace with loaded playlist
               playlist = loadedPlaylist;

               // use repeat/shuffle obtained prior to reloading
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service's current track and state move into the new instance before the list
               // redraws.
               updateServiceFromLoadedPlaylist(playlist);

               // update list and indicator icons
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleModeOrDefault());
               updateRepeatIndicator(getRepeatModeOrDefault());

               // The loaded playlist, now carrying the current modes and service state, is written
               // back to the file.
               savePlaylist();
               // Hands the playlist over only when the service was on this playlist, or had none,
               // before the reload.
               if (replaceOnService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               // display track and other information
               updatePlaybackControls();

               // blink if paused
               if ((audioService != null) &&
                   isServicePlaylist() &&
                   (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  // Blinks the time when the service is left paused on this playlist, as in
                  // onServiceConnected.
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
               }
            }
            //endregion Handle Playlist Loaded Broadcast
         } else if ("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            //region Handle Playlist Not Loaded Broadcast
            expandPlaylist();
            //endregion Handle Playlist Not Loaded Broadcast
         } else if ("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            //region Handle Playlist Expanded Broadcast
            boolean replaceOnService = true;
            // Expanded: the same steps as loaded, but without saving, because the manager already
            // saves after expanding.
            if ((audioService == null) ||
                ((audioService.getPlaylist() != null) &&
                 (audioService.getPlaylist().isSamePlaylist(playlist) == false))) {
               replaceOnService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            Playlist loadedPlaylist = Audio590150_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               // replace with expanded playlist
               playlist = loadedPlaylist;

               // use repeat/shuffle obtained prior to reloading
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Carries the service's current track and state into the expanded instance.
               updateServiceFromLoadedPlaylist(playlist);

               // update list and indicator icons
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleModeOrDefault());
               updateRepeatIndicator(getRepeatModeOrDefault());

               // Same rule as in the loaded case: a service playing another playlist is not
               // switched.
               if (replaceOnService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            // stop spinning
            stopRefreshAnimation();
            //endregion Handle Playlist Expanded Broadcast
         } else if ("com.SylaTia.Audio590150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
         } else if ("com.SylaTia.Audio590150.PlaylistManager.broadcast.ERROR".equals(action)) {
            //region Handle Playlist Manager Error
            // stop spinning if expanding failed
            String statusText = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
            // The status extra is a PlaylistStatus constant name. A missing extra is ignored.
            if (statusText != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
            //endregion Handle Playlist Manager Error
         }
      } // onReceive
   } // PlaylistManagerReceiver

   /**
    * Receiver for cache service broadcasts. Each row shows its track's download state, so the list
    * redraws on every one. A loaded cache is checked against the files on disk, and an error shows
    * its message, which the service puts in ERROR_MESSAGE or, for a download, in FILE.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
            startCacheSync();
         } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
            showToast((errorMessage != null) ? errorMessage
                                             : intent.getStringExtra("com.SylaTia.extra.FILE"));
         }
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   } // AudioCacheServiceReceiver

   /**
    * Receiver for Service callbacks.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Runs on the UI thread for local broadcasts sent by AudioService.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         // get action from intent to choose proper handling
         String action = intent.getAction();

         // ignore broadcasts while the service plays another playlist
         if (isServicePlaylist() == false) {
            return;
         }

         // The STATE extra must hold a PlaybackState constant name. valueOf below throws for any
         // other value, including null.
         if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
            //region Handle State Changes
            // audio track state has changed, get new state from intent
            final String state = intent.getStringExtra("com.SylaTia.extra.STATE");
            intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Playing:
                  // The full control refresh also restarts the per-second progress updates.
                  updatePlaybackControls();
                  updatePlayPauseButtons(true);

                  stopBlinking();
                  break;

               case Preparing:
                  // The title changes as soon as preparing begins, and the bar and time are reset
                  // before the duration is known.
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);

                  stopBlinking();

                  // reset seekbar and current time
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;

               // Stopped resets the bar, time and buttons. The bar is looked up again because
               // onStop may have set it to null.
               case Stopped:
                  // reset seekbar and current time
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  // reset play/pause button
                  updatePlayPauseButtons(false);

                  // stop blinking
                  stopBlinking();

                  // clear playing state
                  if ((statusText != null) &&
                      statusText.equals(getString(R.string.no_track)) == false) {
                     // The title is blanked, except that an existing "no track" placeholder is
                     // left as it is.
                     setTrackTitle("");
                  }
                  break;

               // Paused keeps the position shown and makes the time blink.
               case Paused:
                  // set visibilities of play/pause buttons
                  updatePlayPauseButtons(false);

                  // blink current time
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;

               default:
                  break;
            }

            // update recycler with current item
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            //endregion Handle State Changes
         } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
            // only do something if have local seekbar
            if (seekBar != null) {
               // advance progress bar and show seek position
               int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
               // A missing position extra counts as 0.
               seekBar.setProgress(seekPosition);

               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // get last retrieved playing text
            String nowPlayingText = intent.getStringExtra(
               "com.SylaTia.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the "no track" placeholder.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            } else {
               // clear text when stopped
               if ((audioService != null) &&
                   (audioService.getState() ==
                    AudioService.PlaybackState.Stopped) &&
                   (statusText != null) &&
                   (statusText.equals(getString(R.string.no_track)) ==
                    false)) {
                  // Once stopped, a late text update blanks the title instead of showing stale
                  // text. An existing placeholder stays.
                  nowPlayingText = "";
               }
            }

            // display what's playing now
            setTrackTitle(nowPlayingText);
         } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               // Errors take over the title line. A null message leaves it unchanged.
               setTrackTitle(errorMessage);
            }
         }
      } // onReceive
   } // AudioServiceReceiver

   //
   //endregion Classes SetRingtoneReceiver, PlaylistManagerReceiver, AudioCacheServiceReceiver, AudioServiceReceiver
   //-----------------------------------------------------------------------------------

   //region Nested Class CacheSyncTask
   //-----------------------------------------------------------------------------------
   //

   /**
    * Task that synchronizes the cache state of the playlist's items with files and playback.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, because doInBackground reads this activity's playlist and
       * services through it off the UI thread.
       */
      Audio590150 audioActivity;

      /**
       * Reconciles each cached item with the file system, storage state and current playback. The
       * result tells onPostExecute whether the list needs a redraw.
       */
      @Override
      protected final Object doInBackground(Object[] objects) {
         // Reads fields that the UI thread can change at the same time, without locking.
         Playlist currentPlaylist = audioActivity.playlist;
         boolean changed = false;
         if ((currentPlaylist != null) && (audioActivity.audioCacheService != null)) {
            // The storage state is read once, so the whole pass uses the same answer.
            boolean storageReadable = StorageState.isReadable();
            boolean storageWritable = StorageState.isWritable();

            if (audioActivity.audioService != null) {
               // only the playing track of the same playlist counts as playing
               boolean sameAsPlaying =
                  (currentPlaylist.isSamePlaylist(audioActivity.audioService.getPlaylist()));
               // If the service plays another playlist, the empty item is the comparison target,
               // and none of this playlist's rows count as playing.
               AudioItem playingTrack = (sameAsPlaying
                                         ? audioActivity.audioService.getCurrentItem()
                                         : AudioItem.empty());

               int size = currentPlaylist.size();
               changed = false;
               // The loop checks isCancelled on every item, so onStop's cancel ends the pass
               // early.
               for (int i = 0; (i < size) && !isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     // True only for the row of the item the service is on.
                     boolean isPlayingTrack = item.isSameAs(playingTrack);

                     if (audioActivity.audioCacheService.contains(fromUri)) {
                        CacheItem cacheItem =
                           audioActivity.audioCacheService.getItem(fromUri);
                        // A cached item stops counting as cached when cache playback is not
                        // allowed or its file is gone.
                        if (cacheItem.downloaded) {
                           // no longer usable: clear cached flag
                           if (!(storageReadable &&
                                 audioActivity.isCachedFilePresent(cacheItem.fileName))) {
                              audioActivity.audioCacheService.setDownloaded(
                                 fromUri, false);

                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A finished download is marked cached when it is usable. Otherwise it
                           // goes back to NONE, so it can be downloaded again.
                           if (storageReadable &&
                               audioActivity.isCachedFilePresent(cacheItem.fileName)) {
                              audioActivity.audioCacheService.setDownloaded(
                                 fromUri, true);
                           } else {
                              audioActivity.audioCacheService.setState(
                                 fromUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // The state read at the start of the loop is used below, even if the
                        // service calls above changed it.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads start only when downloading is allowed, and only for
                        // finite downloadable items.
                        if (storageWritable &&
                            (cacheState == CacheItem.CacheState.QUEUED)) {
                           // start queued downloads for downloadable tracks
                           if (item.isCacheable() && (item.type.isLiveStream() == false)) {
                              audioActivity.audioCacheService.download(item.uri);
                           }
                        } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                   ((sameAsPlaying == false) || (isPlayingTrack == false))) {
                           // PLAYING and STREAMING states left on rows that are not the current
                           // track are reset to STOPPED.
                           audioActivity.audioCacheService.setState(
                              fromUri, CacheItem.CacheState.STOPPED);

                           changed = true;
                        }
                     }

                     // The current track's state follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. Stopped playback leaves the state unchanged.
                     if (sameAsPlaying && isPlayingTrack) {
                        if (audioActivity.audioService.isPlaying()) {
                           if (audioActivity.audioService.isStreaming()) {
                              audioActivity.audioCacheService.setState(
                                 fromUri, CacheItem.CacheState.STREAMING);
                           } else {
                              audioActivity.audioCacheService.setState(
                                 fromUri, CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        } else if (audioActivity.audioService.isPaused()) {
                           audioActivity.audioCacheService.setState(
                              fromUri, CacheItem.CacheState.PAUSED);

                           changed = true;
                        }
                     } // current track
                  } // if (item != null)
               } // for (...)
            } else {
               // Without a playback service only the cached flags are reconciled. Play states are
               // left as they are.
               int size = currentPlaylist.size();
               changed = false;
               for (int i = 0; (i < size) && !isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (audioActivity.audioCacheService.contains(fromUri)) {
                        CacheItem cacheItem =
                           audioActivity.audioCacheService.getItem(fromUri);
                        // A cached item whose file is still present and allowed is skipped.
                        if (cacheItem.downloaded) {
                           if (storageReadable &&
                               audioActivity.isCachedFilePresent(cacheItem.fileName)) {
                              // Skipping here also skips changed = true, because nothing was
                              // modified.
                              continue;
                           }
                           // no longer usable
                           audioActivity.audioCacheService.setDownloaded(
                              fromUri, false);
                        } else {
                           // Only completed downloads can become cached. Every other state is left
                           // alone.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReadable &&
                               audioActivity.isCachedFilePresent(cacheItem.fileName)) {
                              audioActivity.audioCacheService.setDownloaded(
                                 fromUri, true);
                           } else {
                              audioActivity.audioCacheService.setState(
                                 fromUri, CacheItem.CacheState.NONE);
                           }
                        }

                        // Counts as a change because either the cached flag or the state was
                        // rewritten above.
                        changed = true;
                     } // if (cache item is known)
                  } // if (item != null)
               } // for (...)
            }
         } else if (audioActivity.playlist != null) {
            AudioCacheService cacheService = audioActivity.audioCacheService;
         }

         // Boxed as a Boolean, and onPostExecute unboxes it.
         return changed;
      } // doInBackground

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object o) {
         // refresh the list if anything changed
         Boolean changed = (Boolean)o;
         // The list is redrawn only for a pass that was not cancelled and changed something, and
         // only while the recycler exists.
         if ((isCancelled() == false) && changed && (audioActivity.recyclerView != null)) {
            RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   } // CacheSyncTask

   //
   //endregion Nested Class CacheSyncTask
   //-----------------------------------------------------------------------------------
}
