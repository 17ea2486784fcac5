/*
 * Shows one playlist of audio tracks in a RecyclerView, with playback controls that follow a bound
 * AudioService and per-row download state from a bound AudioCacheService. The playlist is either
 * built directly from four resource arrays or, when expandable, loaded or expanded by
 * Audio590131_PlaylistManager. The manager answers through local broadcasts that replace the
 * playlist and push it into the service. Both services are bound in onStart and unbound in onStop,
 * and four local receivers registered in onStart bring playback, ringtone, playlist and cache
 * events back to the main thread. Shuffle and repeat modes live in shared preferences and are
 * copied to both the local and the service playlist, while a per-row context menu leads to track
 * info, setting sounds behind permission steps, sharing and cache downloads.
 */
package com.SylaTia;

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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Displays the currently-loaded list of AudioItems. Tapping an item starts playback 
 * from that item.
 * 
 * This activity
 * 		- Creates the RecyclerView, adapter, and ServiceConnection
 * 		- Loads the initial list
 * 		- Handles the menu
 */
public class Audio590131 extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	// Stores the toolbar color used for the music controls background.
	private int toolbarColor;

	// What we show in the UI as the current track title
	private String nowPlayingText;
	
	private static boolean isFirstRun = true;

	/**
	 * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy. Binding
	 * is asynchronous, so nearly every method checks it for null before calling into the service.
	 */
	private AudioService audioService;
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getThemeId. The share paths later pass it to
	 * AppInfo.getAppName for the fallback "listening to" text.
	 */
	int playerType = -1;
	
	/**
	 * True when the track resource arrays say the list must be expanded by the playlist manager.
	 * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
	 * and it survives recreation through the "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;	
	/**
	 * When set, the next service connection or track-list refresh starts track 0. Each path that
	 * acts on it clears it, and onCreate clears it at start.
	 */
	private boolean pendingExpand;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Holds the refresh menu item only while the menu is built with refreshNeeded set; it is null
	 * otherwise, and showRefreshAction then defers its work.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should be shown once refreshMenuItem exists, because a
	 * refresh can start before the options menu is created.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	
	/**
	 * These flags gate the matching context menu entries and their handlers; shareActionEnabled
	 * controls the toolbar share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * One Toast is created lazily and reused by showToast, so each status message replaces the
	 * text of the same toast.
	 */
	private Toast toast = null;
	
	/**
	 * Registered on localBroadcastManager in onStart and unregistered in onStop, so it only runs
	 * while the activity is started. Local broadcasts arrive on the main thread, which lets it
	 * touch the RecyclerView directly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each row shows its track's download state, so every cache broadcast redraws the
			// list. A loaded cache is checked against the files on disk. An error shows its
			// message, which the service puts in ERROR_MESSAGE or, for a download, in FILE.
			String action = intent.getAction();
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache index has just been read, so its entries are reconciled with the files
				// on disk in a background pass.
				startCacheSync();
			}
			else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			// recyclerView is assigned in onCreate, before onStart registers this receiver, so it
			// is set by the time a broadcast arrives.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Null means not registered; onStart registers only when null, and onStop unregisters and
	 * nulls it.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * A running cache pass is cancelled and a new one started over the current playlist.
	 */
	private void startCacheSync() {
		// Only one pass runs at a time. cancel(true) stops the old loop at its next isCancelled
		// check, and the old onPostExecute then skips its refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference from its background
		// thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Obtained in onCreate. Every receiver is registered on it, so the broadcasts handled here
	 * stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
		
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list on screen. It may be swapped for the service's shared copy on connect, or for the
	 * manager's loaded copy when a LOADED or EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	
	// Values that affect the current playlist's behavior and which are shared with the Service
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;			
			}
		}
		
		return mode;
	}
	
	/**
	 * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	 * The default supplied by getSavedShuffleMode means the later steps matter only without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;				
			}
		}
		
		return mode;
	}
	
	// Shortcut the fact that we're just storing values in Shared Prefs
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Reads the "PLAYLIST_MODE" key that setShuffleMode writes with name(); any other stored text
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Mode 0 is MODE_PRIVATE. This named file holds the modes, unlike getPreferences(0), which
	 * saveListPosition and restoreListPosition use for the per-activity scroll position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.SylaTia.AudioActivity", 0);
	}

	/**
	 * Request code for the system write-settings screen opened with startActivityForResult. It
	 * differs from the permission codes 1 to 3, so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Which sound the user asked for: 1 ringtone, 2 notification, 3 alarm, -1 none. It is kept
	 * across the confirm dialog, the system permission prompt and recreation via
	 * "PendingRequestCode".
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track waiting to become a sound, -1 when none. It is saved under the
	 * "PendingRingtoneType" key and read back from that same key in onCreate.
	 */
	private int pendingItemIndex = -1;
	
	/**
	 * Managed dialog ids for showDialog: the track info dialog and the indeterminate progress
	 * shown while info is fetched.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int SHOW_WORKING_ID = 3;
	/**
	 * Inflated once in onCreateDialog and filled on every show by onPrepareDialog.
	 * onSaveInstanceState reads its scroll view to keep the scroll position.
	 */
	private View trackInfoView;
	
	// Save these so rotation doesn't wipe them out
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. It is set before showDialog(SHOW_WORKING_ID) so
	 * onPrepareDialog knows what to fetch. It is saved as a parcelable, so recreation during a
	 * fetch shows the progress again and refetches.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Tags handed from the fetch callback to showTrackInfo, which takes them and resets the field
	 * to null.
	 */
	private AudioItem trackInfoTags;
	/**
	 * Uri of the last live stream whose metadata request produced no result. onPrepareDialog does
	 * not query that stream again and shows its info from the item alone.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the info dialog should be visible. The OK button and cancel clear it, and it is
	 * saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
	        case INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// A null parent is enough here because the AlertDialog supplies the container for
				// the custom view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	    	dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        	@Override
				        public void onClick(DialogInterface dialog, int which) {
			        		// Only the flag is cleared; the managed dialog stays cached and is
			        		// refilled by onPrepareDialog on the next show.
			        		showingTrackInfo = false;
			           }
		            })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	@Override
			        	public void onCancel(DialogInterface dialog) {
			        		showingTrackInfo = false;
			        	}
			        })
    	    		.create();
    			break;
    		}

	        case SHOW_WORKING_ID: {
    			// Indeterminate, since a fetch gives no progress figure, and cancellable with
    			// back.
    			ProgressDialog pd = new ProgressDialog(this);
    			pd.setMessage(getString(R.string.getting_track_info));
    			pd.setIndeterminate(true);
    			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    			       // Cancelling the fetch and clearing pendingItem keep a recreated activity
    			       // from starting the fetch again; removeDialog discards the managed
    			       // instance.
    			       if (infoTask != null) {
    			    	   infoTask.cancel(true);
    			    	   infoTask = null;
    			    	   pendingItem = null;
    			    	   removeDialog(SHOW_WORKING_ID);
    			       }
    				}
    			});
    			
    			dialog = pd;
    			break;
    		}
    		
    		default: {
    			// Ids this class does not own go to the superclass.
    			dialog = super.onCreateDialog(id);
    			break;
    		}
		}
		
		return dialog;
	}
	
	/**
	 * View references are looked up lazily with find-if-null. onStop clears trackTitleView and
	 * seekBar so the next start finds them again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Track index from the launching intent's AUTO_PLAY_TRACK extra, -1 when none. It is used and
	 * reset by the service connection or by refreshTrackList, whichever can play it first.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Turns AudioService broadcasts into control updates; registered in onStart with
	 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Playback of some other playlist must not drive this screen's controls, so every
			// action is ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateValue = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlaybackState constant name; valueOf fails on
				// anything else.
				switch (AudioService.PlaybackState.valueOf(playbackStateValue)) {
					// While preparing, the pause button shows at once and the elapsed time
					// restarts at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A regular stop clears the title unless nothing was playing
						if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi reads duration and position from the service and starts
						// the one-second progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A paused track keeps its position and blinks the elapsed time.
						startBlinking();
						break;
					default:
						break;
				}
				
				// Rows show per-track playback state, so each state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Uses the same units as the seek bar maximum, which updatePlaybackUi sets
					// from getDuration.
					int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setElapsedTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			
			if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String glossedTitle = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. Text arriving after a stop, while a
				// real title is shown, blanks the title instead.
				if (glossedTitle == null || glossedTitle.length() == 0)  {
					glossedTitle = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& nowPlayingText != null
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					// Players may keep sending text after a stop
					glossedTitle = "";
				}
				
				setTrackTitle(glossedTitle);
				return;
			}
			
			if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// An error message takes the place of the title until the next title update.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Registered for the SetRingtoneService result actions RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Set when the cache service connects and nulled when it disconnects. Context menu actions
	 * fall back to startService intents when it is null.
	 */
	private AudioCacheService audioCacheService;

	// Have we called bindService() but not yet gotten the callback?
	private boolean serviceBound = false;
	/**
	 * bindRequested marks the bindService call and serviceBound the arrival of the connection.
	 * onStart binds only when both are false and onStop unbinds when either is true, so each bind
	 * gets one unbind.
	 */
	private boolean bindRequested = false;
	
	private AdController cacheBinding;
	
	/**
	 * Same request/connected pair for the cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose weak-style reference yields the
			// AudioService; get() can yield null, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			// Position and duration can now be read, so the controls are redrawn from the service.
			updatePlaybackUi();
			
			// A track paused before this connection should blink just as after a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() 
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// The service's playlist is adopted when it is the same list with tracks, so both
			// sides share one object and one current index. When the service has no list or an
			// empty one, ours is pushed in; a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				// See if there's a shared playlist and replace the local value if appropriate.
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(sharedPlaylist)) {
						playlist = sharedPlaylist;
						// A fresh attach resets the service's retry counter and turns auto-resume
						// off.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedPlaylist);
						}
					}		
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// If another activity requested playback, start playing
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingExpand = false;
				}
				else if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;
				}
			}
			
			updateModeIcons();
		}

		// Only the flag drops; audioService keeps pointing at the old instance until a new
		// connection or onDestroy replaces it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder unwrapping as audioConnection, but here the service is used without a
			// null check.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			// The shared "audio_cache.dat" is loaded first, then this activity's own cache file is
			// opened, in that order.
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.openCache("Audio590131_cache.dat");
			// The adapter may not exist yet when the playlist is still loading; refreshTrackList
			// hands audioCacheService to the adapter when it creates it.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Nulling the service makes the context menu use intents and makes CacheSyncTask skip
			// its work until the next connection.
			cacheBound = false;
			audioCacheService = null;
			cacheBinding = null;
		}
		
	};
	
	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback state. It returns a Boolean that says whether any entry changed, so the list is
	 * redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio590131 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// The playlist reference is read once at the start; a playlist replaced during the
			// pass is not seen until the next pass.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			// Bring the cache states of all items in the list up to date
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage state is read once per pass. An unreadable volume makes every downloaded
				// entry count as missing.
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();
				// With the audio service bound, rows also get playing, streaming or paused state;
				// without it, only the downloaded flags are repaired.
				if (activity.audioService != null) {
					boolean isPlaylistCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist an empty item stands in; the current-row checks below
					// also require isPlaylistCurrent.
					AudioItem currentItem = isPlaylistCurrent 
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = currentPlaylist.size();
					// isCancelled is checked per item, so a pass replaced by startCacheSync or
					// cancelled by onStop stops at the next row.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Example: an entry marked downloaded whose file was deleted gets
								// setDownloaded(false) and counts as a change.
								if (cacheItem.downloaded) {
									// The cached file might have been deleted or be unreachable
									if (!(storageReadable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
									
								// Restart queued downloads if allowed
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued downloads restart only on writable storage, and never for
								// local files or live streams.
								if (storageWritable && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING
										|| cacheItemState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistCurrent || !isCurrentItem)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
				
							// The service's current row is set to STREAMING or PLAYING while it
							// plays and PAUSED while paused; other states leave it as it is.
							if (isPlaylistCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only downloaded flags are checked. Each continue skips a
					// row that needs no fix, so changed is set only when something was written.
					int count = currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return changed;
		}
		
		/**
		 * Runs on the main thread. The redraw is skipped for a cancelled pass, whose replacement
		 * will redraw, and when no entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * A cancelled pass keeps whatever states it already wrote.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * The latest pass. startCacheSync replaces it, and onStop cancels it and nulls it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Checks for the file under the cache service's directory. A missing service or an empty name
	 * returns false, so such entries are treated as not downloaded.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}
	
	/**
	 * True only when the service is bound, a local playlist exists and the service's playlist is
	 * the same list.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null 
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}    
	
    /**
     * Before API 23 (M) the write-settings right is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, reports false.
	 */
	private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	/**
	 * The pending codes are stored first because the dialog callbacks and
	 * onRequestPermissionsResult read them. With the permission already granted the sound is set
	 * at once and the codes are cleared. Otherwise a rationale dialog or the system prompt comes
	 * next.
	 */
	private void requestSoundPermission(int requestCode, int listIndex) {
    	this.pendingRequestCode = requestCode;
    	this.pendingItemIndex = listIndex;
		// See if we need to ask the user for permission
    	if (ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				== PackageManager.PERMISSION_GRANTED) {
    		// Codes 1, 2 and 3 are the same numbers the context menu uses as group ids for
    		// ringtone, notification and alarm.
    		switch (requestCode) {
    			case 1:
    				setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
    				break;
    			case 2:
    				setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case 3:
    				setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			default:
    				break;
    		}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
    	}
    	else {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The result will be received in onRequestPermissionsResult().
								ActivityCompat.requestPermissions(Audio590131.this, 
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								// Any answer other than OK, and a cancel, drop the pending request
								// so a later result cannot act on it.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
								
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
    		}
    		else {
				// The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, 
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
    		}
    	}
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
	 * telephony when the slot is the ringtone. The work itself goes to SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int listIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(listIndex) 
					? playlist.getItem(listIndex) : null;
			if (item != null) {
				// Live streams can't be used as sounds
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				// Don't allow audio in the ringtone slot on devices without telephony
				else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    			startService(intent);
				}
				else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and callers pass only those three constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
	
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	
		name = getString(stringId);
		return name;
	}

	/**
	 * Looks the view up on first use; without it the text is dropped.
	 */
	private void setElapsedTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio590131_activity_title);
		
		// The stub is inflated with the music controls layout. setInflatedId(NO_ID) lets the
		// inflated root keep the id from its own layout, which onToolbarSwatchReady looks up.
		ViewStub v = (ViewStub)findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.music_controls);
			v.setInflatedId(ViewStub.NO_ID);
			View view = v.inflate();
			if (view == null) {
				v.setVisibility(View.GONE);
			}
		}

		// All control buttons share this activity as listener; onClick dispatches on the view id.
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

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Playlist changes do not alter the RecyclerView's own size, so it can skip a relayout of
		// itself when items change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (playerType == -1) {
			playerType = AppInfo.getThemeId(this);
		}
		
		// Read saved state
		boolean gettingTrackInfo;
		// Keys read here match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item means a fetch was under way, which counts as getting track info
			// just like a visible dialog.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			nowPlayingText = savedInstanceState.getString("StatusText");
			if (nowPlayingText != null) {
				setTrackTitle(nowPlayingText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			// The item index is stored under "PendingRingtoneType", the same key
			// onSaveInstanceState writes.
			pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		else {
			gettingTrackInfo = false;
		}

		// Check to see if we're starting up from some other activity
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingExpand = false;
		
		// Get or create the list of tracks.
		if (!Audio590131_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio590131_track_types,
					R.array.Audio590131_track_files);
			
			if (playlistExpandable) {
				// Show the refresh action and load the saved list unless it is too old.
				refreshNeeded = true;
				// The saved file's maximum age is a day normally, and 0 when an info dialog or
				// fetch is being restored.
				long autoInterval = !showingTrackInfo && !gettingTrackInfo
						? DateUtils.DAY_IN_MILLIS
						: 0L; 
				loadPlaylistIfStale(autoInterval);
			}
			else {
				// A list that needs no expanding is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio590131/playlist_31";
				expander = expander.addTracks(
					this, 
					R.array.Audio590131_track_files, 
					R.array.Audio590131_track_titles, 
					R.array.Audio590131_track_descriptions, 
					R.array.Audio590131_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else {
			// On recreation the flags came from the bundle; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio590131_track_types,
						R.array.Audio590131_track_files);
			}

			// The playlist manager is still working; show the progress action.
			if (Audio590131_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContentLayout);
		
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isParentReachable() {
    	// Uses the static parentChecker shared by all instances with the "material" key.
    	return parentChecker.isReachable(this, "material");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for expandable lists. A progress request made before the menu
		// existed is applied now that refreshMenuItem is known.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries always
	 * reflect the current modes. Example: ONE_TRACK checks repeat_mode_single, and a mode without
	 * a case checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (savedRepeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Expanding the refresh item's action view shows the progress. Before the menu is built,
	 * progressPending defers it to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
    }

    /**
     * Clears progressPending even when there is no menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode newShuffleMode;
		Playlist.RepeatMode newRepeatMode;
		boolean result = false;

		switch (item.getItemId()) {
			// The shuffle cases leave result false, so super.onOptionsItemSelected also sees these
			// items.
			case R.id.shuffle_mode_off: {
	    		newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    		setShuffleMode(newShuffleMode, null);
				break;
			}
			
			case R.id.shuffle_mode_on: {
	    		newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
	    		setShuffleMode(newShuffleMode, null);
				break;
			}
			
			// Repeat changes need a loaded playlist; without one the item falls through to the
			// superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
		    		newRepeatMode = Playlist.RepeatMode.OFF;
		    		setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
		    		newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
		    		setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
		    		newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
		    		setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.stop: {
	    		if (audioService != null) {
	    			// The stop request goes as an explicit intent to the service's own class, with
	    			// its stop action.
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		}
				result = true;
				break;
			}

			case R.id.goto_current_track: {
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so restoreListPosition puts the user back at
				// the same row once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
	        	getActivityTitleForAnalytics();
		        result = true;
				break;
			}
			
			case R.id.share: {
				// Text priority: the prepared service's title plus a remote track's uri, then the
				// label of the playlist's current item, then the app name. Example: title "Song"
				// on a remote track gives the listening-to text for "Song", a space, then the uri.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri; 
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingLabel(playlist.getCurrentItem());
				}
				
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, playerType));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}
			
			default:
				break;
		}

		// Unhandled items, and the shuffle items, still reach the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The manager receives a new playlist shell with name, modes and owner, but without
	 * addTracks. It then expands the four resource arrays and saves the result to
	 * Audio590131_playlist.json.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.SylaTia.Audio590131.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio590131_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio590131/playlist_31";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The shell goes into the manager's static slot before startService, so it is in place
		// when the EXPAND intent is delivered.
		Audio590131_PlaylistManager.setLoadedPlaylist(expander.build());
		
		// The resources to be expanded
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590131_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590131_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590131_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590131_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590131_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The progress stays up until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status,
		// hides it.
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and swaps in the new playlist later, then restores the
	 * scroll position. After that it uses autoPlayTrack or pendingExpand once a service is bound.
	 */
	private void refreshTrackList() {
		// Get out of here if the Activity isn't ready
		if (recyclerView == null) {
			return;
		}
		
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
    				R.layout.audio_list_row_audio590131));
    		((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
    	}
    	else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}

    	restoreListPosition();
    	
    	if (playlist == null || audioService == null)  {
    		// Can't continue until the service binds
    		return;
    	}
    	
    	// Try to start the selected track?
    	if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Playback starts only if the service is stopped, or paused on another playlist.
			// Example: while the service plays this same list, autoPlayTrack is dropped without
			// playing.
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
    	else {
    		if (!pendingExpand) {
    			return;
    		}
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
    	}
		pendingExpand = false;
	}

	/**
	 * Reads the "listIndex" key that saveListPosition writes to this activity's preferences, 0 if
	 * none.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The text is kept even when the view is missing, so onSaveInstanceState and the Stopped
	 * checks still see it.
	 */
	private void setTrackTitle(String text) {
		nowPlayingText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
    
    /**
     * -1 means derive the accent from the toolbar theme's primary color; any other value becomes
     * the accent directly. If no toolbar theme resolves, the accent keeps its previous value. The
     * secondary color starts equal to the accent and is refined from the theme when one exists.
     */
    private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView;
		
        // Play, pause, prev, next, title and times take the accent; the shuffle and repeat
        // indicators take the secondary color until their update methods recolor them by mode.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(accentColor);
        }

        TextView textView2 = (TextView)findViewById(R.id.time_current);
        if (textView2 != null) {
        	textView2.setTextColor(accentColor);
        }
        
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
        	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
        	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(accentColor);
        }
    }

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590131_activity_title);
	}

    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}

    	int id = view.getId();

    	if (id == R.id.play) {
    		if (audioService != null) {
    			// The service gets the current playlist and starts at the playlist's current
    			// index, or 0 when there is no playlist.
    			audioService.setPlaylist(playlist);
    			audioService.retryCount = 0;

    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
    			intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackNumber);
    			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				startService(intent);
				
	            getEventName();
	        	getActivityTitleForAnalytics();
    		}
    	}
    	else if (id == R.id.pause) {
    		if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
    	}
    	else if (id == R.id.stop) {
    		if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
    	}
    	else if (id == R.id.prev) {
    		// When the service plays this list it moves the track; otherwise only the local cursor
    		// moves and the rows redraw.
    		if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        	}
    		else {
    			if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    	}
    	else if (id == R.id.next) {
    		if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	}
    		else {
    			if (playlist != null) {
	    			playlist.next(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}	
    		}
    	}
    	else if (id == R.id.indicator_shuffle) {
    		// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
    	}
    	else if (id == R.id.indicator_repeat) {
    		String status;
    		Playlist.RepeatMode repeatMode = getRepeatMode();
    		// Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
    		switch (repeatMode) {
    			case OFF:
    				status = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
    				break;
    			case ONE_TRACK:
    				status = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
    				break;
    			case ALL_TRACKS:
    				status = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, status);
    				break;
    			default:
    				break;
    		}
    	}
    }

	/**
	 * Looks the view up on first use, like setElapsedTimeText.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	// Blinks the elapsed time while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the elapsed time and flips blinkVisible, so successive
			// ticks alternate.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the elapsed time visible after stopping. It needs currentTimeView to have been found,
	 * or it does nothing.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Playing counts only when this activity's playlist is the one playing. Exactly one of play
	 * and pause is visible: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (!isPlaying || !isPlayingPlaylist()) {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = isPlaying ? View.VISIBLE : View.GONE;
	    	pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Zeroes the bar and the elapsed text; the total time is left as it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedTimeText("0:00");
	}

	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field; without the bar nothing is
		// updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The bar's maximum follows the duration, so progress values from the service map
				// straight onto it.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || nowPlayingText == null 
						|| nowPlayingText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int seekPosition = audioService.getCurrentPosition();
				String currentTime;
				// -1 means the position is unknown, so the bar and text show the start.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.format(seekPosition);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setElapsedTimeText(currentTime);
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					// Starts the self-repeating progress update only while audio is actually
					// playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; progress set by code just
					// updates the text.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setElapsedTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		
		// Idle state: the bar is disabled and zeroed, the times show 0:00, the no-track title
		// shows, and the rows redraw.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setElapsedTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so posted runnables run there and can touch
	 * views.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	
	private boolean blinkVisible = false;
	
	/**
	 * Runs every 1000 ms while the service plays and stops rescheduling itself as soon as it does
	 * not.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
			// Update progress indicator
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
			    if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
				    setElapsedTimeText(TimeFormatter.format(seekPosition));
			    }
				else {
					// A position of -1 is passed on; the seek bar clamps it to its minimum and the
					// text shows 0:00.
					seekBar.setProgress(seekPosition);
			    	setElapsedTimeText("0:00");
				}

				// If player is still playing, check again soon.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
		
	};

	@Override
	public void onStart() {
		super.onStart();
		
		// Order: player mode, the two service binds, the receivers, then an immediate UI refresh
		// that shows idle state until the connections arrive.
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Prevent repeat binds
		if (!serviceBound && !bindRequested) {
			// Set before bindService so another onStart or playTrack does not bind twice before
			// the callback.
			bindRequested = true;

			Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// Same guard for the cache service; its connection loads the caches and starts the
			// first sync pass.
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter); 
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SylaTia.Audio590131.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Drawn before any connection exists, so the controls start in the idle state.
		updatePlaybackUi();
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the local one,
	 * NOT_LOADED starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service sharing our playlist?
				boolean syncService = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio590131_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes from preferences override whatever the file or expansion produced.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					// The loaded list is written back through the manager after its modes and sync
					// are applied.
					savePlaylist();
	    			if (syncService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.retryCount = 0;
	    			}
	    			updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
    		}
			
			if ("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// With no usable saved file, the list is rebuilt from the resource arrays.
	    		expandPlaylist();
	    		return;
    		}
			
			if ("com.SylaTia.Audio590131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio590131_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
	    			// No save here; expansion was requested with SAVE_AFTER_EXPANDING, so the
	    			// manager writes the file itself.
	    			if (syncService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.retryCount = 0;
	    			}
				}
				
				hideRefreshAction();
				return;
			}
			
			if ("com.SylaTia.Audio590131.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Make sure the progress action is gone
				String playlistStatusValue = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
				if (playlistStatusValue != null) {
					// STATUS must be a PlaylistStatus constant name; only ERROR_EXPANDING affects
					// the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
			    			hideRefreshAction();
			    			break;
						default:
							break;
					}					
				}
	    	}
		}
	}

	// Keeps the service's playlist position in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		
		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.sync();
			// When the lists differ but share an identity, the service's current track carries
			// over to the new list. Example: the service plays the item at index 4, and an added
			// track moves it to index 5, so indexOf finds 5 and that becomes current; a failed
			// item match falls back to a uri match.
			if (!svcPlaylist.matches(playlist)) {
				if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
					// A playlist that is not this one is left to the service untouched.
					return;
				}
				int trackIndex = svcPlaylist.getCurrentIndex();
				if (trackIndex == -1 
						|| !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						trackIndex = newPlaylist.indexOf(serviceItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The new list takes the service's playback state, so saveListPosition records it.
			newPlaylist.playerState = audioService.getState();
		}
		
		// Reached when the service had no list or the same one, and the new list replaces it in
		// both cases.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		// The scroll position is saved each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	private void saveListPosition() {
		// See where we are in the list
		if (layoutManager != null) {
			// -1 when no row is fully visible, for example an empty list or a row taller than the
			// screen, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case INFO_DIALOG_ID: {
				// Each section's heading, divider and text appear only when its value is
				// non-empty, so a stream without tags shows just title and description.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView;
					View sectionHeading;
					View sectionLine;
					TextView sectionTextView;
					
					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						CharSequence titleText;
						// A track without a title gets the placeholder string.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						else {
							titleText = trackInfoTitle;
						}
						titleTextView.setText(titleText);
					}
					
					sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
					sectionLine = trackInfoView.findViewById(R.id.artist_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoArtist);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}
					
					sectionHeading = trackInfoView.findViewById(R.id.album_heading);
					sectionLine = trackInfoView.findViewById(R.id.album_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoAlbum);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}
					
					sectionHeading = trackInfoView.findViewById(R.id.year_heading);
					sectionLine = trackInfoView.findViewById(R.id.year_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoYear);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}
					
					sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoShoutcast);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}
					
					sectionHeading = trackInfoView.findViewById(R.id.description_heading);
					sectionLine = trackInfoView.findViewById(R.id.description_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoDescription);
							sectionTextView.setVisibility(View.VISIBLE);
			
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the saved scroll position
								scrollView.post(new Runnable() { 
										@Override
										public void run() { 
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Preparing the working dialog is what starts the fetch. Live streams use
			// MetadataTask, assets use AssetInfoTask on a descriptor opened from folder/uri, and
			// everything else uses StreamInfoTask.
			case SHOW_WORKING_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// It's a live stream. Only ask again if the last request didn't fail.
						if (isDifferentFromLastHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask.Listener callback =
									new StreamInfoTask.Listener() {
										@Override
										public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
											showTrackInfo(item, result);
										}
									};
							// The stream callback keeps no tags, so artist, album and year stay
							// empty for live streams.
							MetadataTask task = new MetadataTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							// The same stream failed last time, so it is shown at once from the
							// item alone without a new request.
							showTrackInfo(item, DownloadResult.empty());
						}
						break;
					}
					
					pendingItem = item;
					StreamInfoTask.Listener callback =
							new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
									trackInfoTags = tags;
									showTrackInfo(item, result);
								}
							};
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task; 
						try {
							String fileName = item.uri;
							String folderName = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; an
							// empty or missing folder opens "a.mp3" as it is.
							String assetPath = folderName != null && !"".equals(folderName) 
									? folderName + "/" + fileName 
									: fileName;
							// openFd throws IOException for a missing asset or one stored
							// compressed, which the catch turns into an info dialog without tags.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							// Posted so the result is handled after this dialog preparation
							// returns.
							if (handler != null) {
								handler.post(new Runnable() {
					                @Override
					                public void run() {
										showTrackInfo(item, DownloadResult.empty());
					                }
								});
							} 
						}
						break;
					}
					
					StreamInfoTask task = new StreamInfoTask(callback);
					infoTask = task;
					task.execute(new String[]{item.uri});
				}
				else if (handler != null) {
					handler.post(new Runnable() {
		                @Override
		                public void run() {
							removeDialog(SHOW_WORKING_ID);
		                }
					});
				} 
				break;
			}
			
			default:
				break;
		}
	}

	/**
	 * Null never counts as different, so a live stream without a uri is not queried.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return (url != null && !url.equals(lastErrorHtml));
	}

	/**
	 * The fetch state is cleared at once, and the dialog work is posted to the main-thread handler
	 * because the callback can arrive from the task. The working dialog is removed before the info
	 * dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;
		final AudioItem tags = trackInfoTags;
		trackInfoTags = null;
		if (handler != null) {
			handler.post(new Runnable() {
		        @Override
		        public void run() {
					removeDialog(SHOW_WORKING_ID);

	            	String trackInfo;
		            // Compared by reference with DownloadResult.empty(), the value used here for
		            // "no result".
		            if (result != null && result != DownloadResult.empty()) {
			    		String newLine = System.getProperty("line.separator");
			    		
		    	    	// Example: item "Radio" with song title "Live Set" gives "Radio", two line
		    	    	// breaks, then "Live Set"; an empty song title leaves just "Radio".
		    	    	trackInfoTitle = result.getSongTitle().length() > 0 
		    	    			? item.title + newLine + newLine + result.getSongTitle()
		    	    			: item.title;
		    	    	
			    		// The status line reads online for any non-zero status, followed by
			    		// listener counts and bitrate, one per line.
			    		trackInfo = getString(
			    				result.status != 0 
				    				? R.string.metadata_status_online
				    				: R.string.metadata_status_offline);
		    			trackInfo += newLine 
		    					+ getString(R.string.metadata_current_listeners, 
	    							result.currentListeners, result.uniqueListeners);
		    			trackInfo += newLine 
		    					+ getString(R.string.metadata_peak_listeners, 
		    							result.peakListeners);
		    			trackInfo += newLine 
		    					+ getString(R.string.metadata_max_listeners, 
		    							result.maxListeners);
		    			trackInfo += newLine 
								+ getString(R.string.metadata_bitrate, result.bitrate);
		            }
		            else {
		    	    	trackInfoTitle = item.title; 
		            	trackInfo = "";
		            }
		            
		            trackInfoShoutcast = trackInfo;
	    	    	// Artist, album and year come from the file tags, if any; empty values hide
	    	    	// their sections. The description comes from the playlist item.
	    	    	trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
	    	    	trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
	    	    	trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
	    	    	trackInfoDescription = item.description;
	    	    	
		    		// New content starts at the top; only a restored dialog uses a saved scroll
		    		// position.
		    		trackInfoScrollY = 0;
		    		
		    		showingTrackInfo = true;
		            showDialog(INFO_DIALOG_ID);
		            // A live stream that returned nothing is remembered, so the next info request
		            // for it is skipped.
		            if (item.type.isLiveStream()
		            		&& (result == null || result == DownloadResult.empty())
		            		&& isDifferentFromLastHtml(item.uri)) {
		            	lastErrorHtml = item.uri;
		            }
		        }
			});
		}
	}

    /**
     * Draws both indicators from the effective modes, which come from preferences first.
     */
    private void updateModeIcons() {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL resets the drawable and uses the secondary color, while SHUFFLE keeps the
     * drawable and only switches to the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorId;
			switch (shuffleMode) {
				case SEQUENTIAL:
		    		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = secondaryColor;
					break;
				case SHUFFLE:
					colorId = accentColor;
					break;
				default:
		    		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
    	if (playlist != null) {
    		// The local list reshuffles on every SHUFFLE choice.
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist svcPlaylist = null;
    	if (audioService != null) {
    		svcPlaylist = audioService.getPlaylist();
    	}
		if (svcPlaylist != null) {
    		svcPlaylist.shuffleMode = shuffleMode;
    		// Already the same list? Don't reshuffle.
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
    				&& (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
    			svcPlaylist.shuffle();
    		}
    	}
    	
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		// Menu choices pass null and so show no toast; indicator taps pass a status message.
		if (status != null && status.length() > 0) {
	        showToast(status);
		}
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorId;
			// Icon and color by mode: OFF uses the secondary color, ONE_TRACK the repeat-one icon,
			// and ALL_TRACKS ends with the accent filter applied on the last line.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = accentColor;
					break;
				default:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
	
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * The mode goes to the service, the local list, the icon and the "REPEAT_MODE" preference, in
     * that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}

		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (status != null && status.length() > 0) {
	        showToast(status);
		}
    }

	/**
	 * Empty or null text shows nothing; otherwise the one shared toast gets the new text.
	 */
	private void showToast(String status) {
		if (status == null || status.length() <= 0) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(status);
			toast.show();
		}
	}
	
	/**
	 * Extra key another activity sets to start a given track when this screen opens.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
	protected void onRestart() {
	    super.onRestart();
	    
		// Only expandable lists react. EXPANDED status re-runs the expansion; SAVED reloads the
		// file if it is older than a day; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio590131_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand from resources.
	 */
	private void loadPlaylistIfStale(long autoInterval) {
    	Intent intent = new Intent("com.SylaTia.Audio590131.PlaylistManager.action.LOAD", 
    			null, this, Audio590131_PlaylistManager.class);
    	intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590131_playlist.json");
    	intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", autoInterval);
    	startService(intent);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving.
		if (playlistExpandable && !Audio590131_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (this.cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind still waiting for its callback, so no connection outlives
		// the stop.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null) {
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

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
	
	/**
	 * Hands the current list to the manager's static slot, then asks it to write
	 * "Audio590131_playlist.json".
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.SylaTia.Audio590131.PlaylistManager.action.SAVE", 
    			null, this, Audio590131_PlaylistManager.class);
    	intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590131_playlist.json");
    	Audio590131_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag for a configuration-change restart; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Always call the superclass so it can save the view hierarchy state
	  super.onSaveInstanceState(savedInstanceState);
	  
	  // A pending fetch is saved so onCreate shows the progress again and refetches.
	  if (pendingItem != null) {
		  savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	  }
	  savedInstanceState.putString("LastBad7Html", lastErrorHtml);
	  savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	  if (showingTrackInfo && trackInfoView != null) {
		  final View scrollView = trackInfoView.findViewById(R.id.scrollview);
		  if (scrollView != null) {
			  // The scroll position is read live from the open dialog; otherwise the last stored
			  // value stays in the field.
			  trackInfoScrollY = scrollView.getScrollY();
			  savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		  }
	  }
	  savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	  savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	  savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	  savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	  savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	  savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	  savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
	  savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
	  savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  savedInstanceState.putString("StatusText", nowPlayingText);
	  savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
	  savedInstanceState.putInt("PendingRingtoneType", pendingItemIndex);
	}

    @Override
    public void onRequestPermissionsResult(
    		int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSoundPermission. An empty grant array means the prompt was
        // dismissed, and the pending request is dropped either way afterwards.
        switch (requestCode) {
            case 1: {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 
                		PackageManager.PERMISSION_GRANTED) {
                	setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            	break;
            }
            
            case 2: {
            	if (grantResults.length > 0 && grantResults[0] == 
                		PackageManager.PERMISSION_GRANTED) {
                	setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            	break;
            }
            
            case 3: {
            	if (grantResults.length > 0 && grantResults[0] == 
                		PackageManager.PERMISSION_GRANTED) {
                	setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            	break;
            }
        	
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
        
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener and are told apart by its which argument; a back press goes
     * to the cancel listener.
     */
    private void showConfirmDialog(final String message, 
    		final DialogInterface.OnClickListener onClickListener, 
    		final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
    }
    
    /**
     * Opens the system write-settings screen for this package after a confirm dialog. The result
     * comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
    	this.pendingRequestCode = requestCode;
    	this.pendingItemIndex = listIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The result will be received in onActivityResult().
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.SylaTia"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Response to the write settings request
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The grant is read back with canWriteSettings, not from resultCode. Success continues
            // to the storage permission step with the same pending codes.
            if (canWriteSettings()) {
            	if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            		requestSoundPermission(pendingRequestCode, pendingItemIndex); 
            	}
            }
            else {
            	pendingRequestCode = -1;
            	pendingItemIndex = -1;
            }
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		// The blinker is stopped so it does not keep running after the activity is gone.
		blinker.stop();
		super.onDestroy();
	}
	
	/**
	 * Example: title "Song" with album "A", artist "B" and year "1999" gives "Song (A, B, 1999)",
	 * followed by the uri when the track is remote. Without a title the uri alone is used, and a
	 * null item yields the listening-to text with an empty title.
	 */
	private String buildNowPlayingLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackTitle = item.title;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += item.album;
						if (hasArtist) {
							trackTitle += ", " + item.artist;
						}
						if (hasYear) {
							trackTitle += ", " + item.year;
						}
					}
					else if (hasArtist) {
						trackTitle += item.artist;
						if (hasYear) {
							trackTitle += ", " + item.year;
						}
					}
					else if (hasYear) {
						trackTitle += item.year;
					}
					trackTitle = trackTitle + ")";
				}
				
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	@Override
	public void onItemClick(int index) {
		// A negative index from the adapter, such as a row without a position, is ignored.
		if (index < 0) {
			return;
		}
		
		playTrack(index);

        getEventName();
    	getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set first, so the service receives a playlist that already
			// points at the chosen track.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

	        Intent addlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			addlIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
			startService(addlIntent);
			// Forces the title view to be looked up again on the next update.
			trackTitleView = null;
			
			// Without a connection the play intent is also bound. The connection callback
			// refreshes the UI, so the update below is skipped.
			if (!serviceBound) {
				bindRequested = true;
				bindService(addlIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Events come from the adapter
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone slot needs telephony
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// A remote file can be downloaded (and played), its running download cancelled, and its
		// downloaded copy deleted.
		if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
			// Without a cache service the state counts as NONE, which offers both download
			// entries.
			CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
			else {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

	// The menu item id is the index of the item in the playlist
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        // Items without an index belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// onPrepareDialog reads pendingItem when the progress dialog is shown and
					// starts the fetch from it.
					pendingItem = audioItem;
		        	showDialog(SHOW_WORKING_ID);
				}
			}
			return true;
		}
		
		switch (groupId) {
			case 1:
				// The write-settings step comes first when needed; the storage permission step
				// then follows through onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
				
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingLabel(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
										AppInfo.getAppName(this, playerType));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
					    startActivity(intent);
					}
				}
				break;
				
			case 11:
				// Download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// The play PendingIntent and the load PendingIntent each get their own
						// request code from IdGenerator. PendingIntents created with
						// equal request codes and equal intents would otherwise resolve to the
						// same one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							// The play intent carries the playlist id, the manager's action prefix
							// and a PendingIntent that reloads the saved playlist.
							playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio590131_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.SylaTia.extra.TITLE", title);
						}
						Intent loadIntent = Audio590131_PlaylistManager.createLoadIntent(this,
								"Audio590131_playlist.json");
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download starts through an intent with
						// AUTOPLAY false.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
				
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The cache service cancels a queued or running download by uri.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 18:
				// Rewind the track
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing row the service seeks to 0 and the stored position resets.
					// For any other row only the stored position resets, when a cache service
					// exists.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a bound cache service the delete goes as a DELETE intent with
						// the uri.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    private static String getEventName() {
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int menuColor, int titleColor) {
		// -1 means no menu color, so the controls background stays as it is. applyThemeColors then
		// treats a titleColor of -1 as "derive from the theme".
		if (menuColor != -1) {
			toolbarColor = menuColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(titleColor);
	}

	/**
	 * Starting colors, used until applyThemeColors replaces them.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

}
