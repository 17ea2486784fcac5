/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService whose local broadcasts keep the seek bar, title, buttons
 * and list rows in step. When the track arrays allow expansion, the playlist comes from a playlist
 * manager service that loads, expands and saves it and reports back through broadcasts; otherwise
 * it is built once from resource arrays. A second bound service records downloaded copies of
 * tracks, and a background CacheSyncTask reconciles those records with files on disk and with the
 * player's live state. Services are bound and the four receivers registered in onStart, and all
 * are released again in onStop. A long press on a track offers track info dialogs, sharing,
 * downloads, and setting the track as a ringtone, notification or alarm sound once write-settings
 * and storage permissions are granted.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/*	Class Audio589624
 *  Activity type: Audio
 */
public class Audio589624 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both colors keep these initial values until applyThemeColors runs, which onCreate calls with
	 * -1 and onToolbarSwatchReady calls with the toolbar swatch. The shuffle and repeat indicators
	 * read them on every update.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * Set only in onServiceConnected, while bindingInProgress is set just before bindService.
	 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
	 * still pending at stop is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then starts the
	 * refresh progress. It is saved and restored across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0 and then clear it; autoPlayTrack
	 * takes precedence over it.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * The trackInfo fields hold what dialog 2 displays; onSaveInstanceState and onCreate carry
	 * them across recreation so the dialog can be rebuilt with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	TrackInfoTask infoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The stream URL whose metadata fetch last failed; isNewUrl compares against it so that URL is
	 * not fetched again. Declared volatile, so a write from any thread is seen by later reads.
	 */
	volatile String lastBadUrl;
	/**
	 * Index to play as soon as both playlist and service are ready; -1 means none. Read from the
	 * launch intent only on a fresh start and reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	/**
	 * The item whose details dialog 3 is fetching. It is parcelled under "GettingTrackInfo", so a
	 * recreated activity resumes the fetch, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * pendingRequestCode holds the sound request (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionCode the playlist index, across the write-settings screen and the
	 * permission dialog. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	/**
	 * Only one sync runs at a time; startCacheSync cancels the previous task before starting a new
	 * one.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private boolean cacheBindingInProgress;
	private AudioCacheService cacheService;
	private AdController pendingCallback;
	/**
	 * Mirrors the text last given to the title view. Handlers compare it with the no_track string
	 * to decide whether a title from the service may replace it.
	 */
	private String currentTitle;
	private int toolbarColor;
	/**
	 * Resolved lazily in onCreate and used only to look up the app name for share text.
	 */
	private int themeId = -1;
	/**
	 * One Toast is created on first use and reused, its text replaced for every later message.
	 */
	private Toast toast = null;
	private PlayerType streamSetting = PlayerType.STREAM;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * showShareAction decides whether the toolbar keeps the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// BlinkController parameters
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick applies the current blinkVisible value and then inverts it. startBlinking forces
	 * the label visible after starting, and the paused state stops the blinker.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, shows it on the seek bar and time label, and reposts itself
	 * every 1000 ms only while the service reports playing, so it ends on its own once playback
	 * stops. A position of -1 shows as "0:00". updateSeekBar schedules the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(com.SylaTia.TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the result is checked for null below
			// before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the controls reflect whatever the
			// service is already playing.
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}
			// An empty service takes this activity's playlist; if the service holds the same
			// playlist, the activity adopts the service's instance so index and state match and
			// the adapter is pointed at it. A service holding a different non-empty playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				// if service has a different playlist, keep the service's one
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Set this activity's playlist into the service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					// Make sure track index is reset
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A requested track wins over needsRefresh; both are cleared so the start happens
				// only once per binding.
				if (autoPlayTrack >= 0) {
					// start playing requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh =  false;
				} else if (needsRefresh) {
					// start playing the current track
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
			// the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the shared cache file is loaded and this activity's own cache file opened, and
	 * only after both calls is the adapter given the service and a sync started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio589624_cache.dat");
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service reference is dropped so cachedFileExists, the context menu and the
			// download entries fall back to their no-service paths.
			cacheBound = false;
			cacheService = null;
			pendingCallback = null;
		}
	};

	/* Custom AsyncTask to check the local cache state of the playlist's tracks.
	 * This is done off main thread because it can be long running. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * service fields through it from the background thread.
		 */
		Audio589624 activity;

		/**
		 * Intentionally empty; onPostExecute checks isCancelled itself and skips the redraw.
		 */
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args ) {
			// Becomes the task result; onPostExecute redraws the list only when some cache record
			// was changed.
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist == null || activity.cacheService == null) {
				return changed;
			}

			boolean storageReadable = StorageState.isReadable();
			boolean storageWritable = StorageState.isWritable();
			// With a bound audio service, records are checked against disk and the current track's
			// record is also set from the live player.
			if (activity.audioService != null) {
				// True only when the service holds this playlist. Otherwise current is
				// AudioItem.empty(), and the currentItem test below is also guarded by
				// sameService.
				boolean sameService = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem current = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = currentPlaylist.size();
				// Stops early once cancelled; null items are skipped.
				for (int n = 0; n < size && !isCancelled(); ++n) {
					AudioItem item = currentPlaylist.getItem(n);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					boolean currentItem = item.isSameAs(current);

					// Only tracks the cache service already knows are reconciled against disk.
					if (activity.cacheService.contains(url)) {
						CacheItem diskItem = activity.cacheService.getItem(url);
						if (diskItem.downloaded) {
							// A file counts as existing only while storage is readable; otherwise every
							// downloaded track is unmarked here, even when its file is still on disk.
							boolean existing = storageReadable && activity.cachedFileExists(diskItem.fileName);
							if (!existing) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						} else if (diskItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A downloaded but unmarked track is marked when its file is found on readable
							// storage; otherwise its state drops back to NONE. Either way a change
							// is reported.
							boolean existing = storageReadable && activity.cachedFileExists(diskItem.fileName);
							if (existing) {
								activity.cacheService.setDownloaded(url, true);
							} else {
								activity.cacheService.setState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// Reads the state from the record fetched before the updates above.
						CacheItem.CacheState cacheItemState = diskItem.state;
						// A queued track starts downloading only while storage is writable, and
						// never for live streams or items that are not cacheable.
						if (storageWritable && cacheItemState == CacheItem.CacheState.QUEUED) {
							// this initiates download
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri);
							}
						} else if (cacheItemState == CacheItem.CacheState.PLAYING ||
									cacheItemState == CacheItem.CacheState.STREAMING) {
							if (!sameService || !currentItem) {
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current track's record is overwritten from the live player: STREAMING or
					// PLAYING while playing, PAUSED while paused. Any other player state leaves
					// the record as it was.
					if (sameService && currentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else { // no service
				// Without a bound audio service only the file checks run and play states are left
				// alone. Downloaded tracks whose file is still there, and tracks in any other state,
				// are skipped without reporting a change.
				int size = currentPlaylist.size();
				for (int n = 0; n < size && !isCancelled(); ++n) {
					AudioItem item = currentPlaylist.getItem(n);
					if (item == null) {
						continue;
					}
					String url = item.uri;

					if (!activity.cacheService.contains(url)) {
						continue;
					}

					CacheItem diskItem = activity.cacheService.getItem(url);
					if (diskItem.downloaded) {
						boolean existing = storageReadable && activity.cachedFileExists(diskItem.fileName);
						if (!existing) {
							activity.cacheService.setDownloaded(url, false);
						} else {
							continue;
						}
					} else if (diskItem.state == CacheItem.CacheState.DOWNLOADED) {
						boolean existing = storageReadable && activity.cachedFileExists(diskItem.fileName);
						if (existing) {
							activity.cacheService.setDownloaded(url, true);
						} else {
							activity.cacheService.setState(url, CacheItem.CacheState.NONE);
						}
					} else {
						continue;
					}
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean returned by doInBackground.
			Boolean changed = (Boolean)result;
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show their download state, so the list is redrawn on every cache broadcast. A
			// loaded cache is checked against the files on disk, and an error shows its message.
			String action = intent.getAction();
			// A loaded cache is reconciled with the disk right away.
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// Falls back to the FILE extra when no message is given; showToast ignores null or
				// empty text.
				showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A running sync is cancelled and a new one started over the current playlist.
	 */
	private void startCacheSync() {
		// A fresh task is created every time because an AsyncTask instance can be executed only
		// once; cancel(true) also interrupts a task still running.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: true only when a service exists
				// and it either holds no playlist or holds the same playlist as the activity's
				// current one. Example: the service is playing another playlist, so sendToService
				// is false and the loaded list is not pushed by this block.
				boolean sendToService = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					sendToService = false;
				}
				// Captured before the swap, so the loaded playlist takes the activity's current
				// modes rather than those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589624_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the service keep its position when it is already playing this playlist;
					// see mergeWithServicePlaylist.
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back through the manager; the expanded branch
					// below skips this because the expand request already asks the manager to save
					// after expanding.
					savePlaylist();

					if (sendToService) {
						// Was already playing loadedPlaylist,
						// so send new version to service
						audioService.setPlaylist(playlist);
						// retryCount is reset to 0 every time a playlist is handed to the service,
						// here and in every other setPlaylist call in this class.
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports nothing loaded, the playlist is rebuilt by expansion,
				// which also shows the refresh progress.
				expandPlaylist();
			} else if ("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sendToService = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					sendToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589624_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sendToService) {
						// Was already playing loadedPlaylist,
						// so send new version to service
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.SylaTia.Audio589624.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, so a name outside PlaylistStatus throws;
				// only ERROR_EXPANDING ends the refresh progress.
				String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service holds this activity's
			// playlist, so events from another playlist don't disturb this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					// The seek bar is looked up again here because onStop drops the cached
					// reference.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// A null title or the no_track text is kept; any other title is cleared
						// when playback stops.
						if (currentTitle == null || currentTitle.equals(getString(R.string.no_track))){
							break;
						}
						setTrackTitle("");
						break;
					// The service's now-playing text is shown at once, with the pause button and
					// zero progress, while the track is still loading.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();

						// Show 0 progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn on each state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(com.SylaTia.TimeFormatter.format(seekPosition));
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track text. Non-empty text while the service is
				// stopped and a real title is shown becomes an empty title. Example: "Song"
				// arrives, the service is Stopped and "Old" is shown, so the title is cleared; had
				// no_track been shown, "Song" would appear.
				String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; an error without a message changes nothing.
				String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.SylaTia.R.string.Audio589624_activity_title);
	}

	/**
	 * The base class decides reachability through the shared static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar color of -1 leaves the controls background untouched; the accent is applied
		// either way, and applyThemeColors resolves it from the toolbar theme when it is -1.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/* Returns the list of class names configured to be parent activities
	 * of this class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share text. Title "Rain" with album "Calm" and artist "Band" gives "Rain (Calm,
	 * Band)", then a space and the location when isRemote holds. With no title only the location is
	 * used and metadata is ignored. The result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		// Starts empty, so an item of null still yields the listening_to text with an empty
		// argument.
		String title = "";
		boolean surround = false;
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() == 0) {
				// With no title, only the URI is used and the remote branch below is skipped.
				title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			} else {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Brackets are added only when there is at least one of album, artist or year.
				// Example: title "Rain" with only artist "Band" gives "Rain (Band)".
				if (hasAlbum || hasArtist || hasYear) {
					title = trackTitle + " (";
					surround = true;
				} else {
					title = trackTitle;
				}
				if (hasAlbum) {
					title += item.album;
					if (hasArtist) {
						title += ", " + item.artist;
					}
					if (hasYear) {
						title += ", " + item.year;
					}
				} else {
					if (hasArtist) {
						title += item.artist;
						if (hasYear) {
							title += ", " + item.year;
						}
					} else {
						if (hasYear) {
							title += item.year;
						}
					}
				}
				if (surround) {
					title += ")";
				}
				// Remote items get their URI after a space; local items never show it.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * currentTitle is recorded even when the view can't be found, because later checks rely on it.
	 */
	private void setTrackTitle(String title) {
		currentTitle = title;
		// The view is looked up once and cached; onStop and playTrack drop the reference so it is
		// found again.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The adapter is created once, given the current cache service (null until the cache binding
	 * completes, which sets it later); after that only its playlist is swapped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589624));
			((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position stored by saveListPosition.
		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}
		// A requested track starts only when the service is stopped, or paused on a different
		// playlist, so a track already playing is never interrupted. Example: the service is
		// paused on this same playlist, so nothing starts, yet autoPlayTrack is still cleared.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// start playing requested track
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			needsRefresh = false;
			return;
		}
		if (!needsRefresh) {
			return;
		}
		// start playing the current track
		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
			playTrack(0);
		}
		needsRefresh = false;
	}

	/**
	 * The playlist index is moved first, so it changes even when the method returns early for lack
	 * of an item or service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter, so a missing adapter or an index outside it stops
		// playback before the service is touched.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		// Set this activity's playlist into the service
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);
		// Start playback of this track
		Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
		// Started, not only bound, so the service keeps playing after this activity unbinds in
		// onStop.
		startService(playIntent);
		// Forces the next setTrackTitle to look the view up again.
		titleView = null;

		// When not yet bound, the same play intent is used to bind, and onServiceConnected
		// refreshes the controls; otherwise they are refreshed now.
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/* Hands the loaded playlist to the service, keeping the position of the track
	 * the service is currently on. */
	private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
		// Callers have already stored loadedPlaylist in the playlist field, so the matches test
		// below compares the service's list with the loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service is left untouched and not replaced.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Check current index of service playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item equals the service's
					// current item. Otherwise the current item is searched in the loaded list,
					// first as an item, then by URI. Example: the service's current track sits at
					// index 2 in the loaded list, so index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Find position of currentItem's track in loadedPlaylist
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's index as it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so saveListPosition can record it.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);

			// Make sure track index is reset
			audioService.retryCount = 0;
		}
	}

	/**
	 * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
	 * With access granted, the stored request resumes with the storage-permission step; without it
	 * the pending codes are cleared. The result is always passed on to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean passToSuper = true;

		switch (requestCode) {
			case 50:
				// Returning from write settings screen
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
						setSoundWithPermission(pendingRequestCode, pendingPermissionCode);
					}
				} else {
					pendingRequestCode = -1;
					pendingPermissionCode = -1;
				}
				break;
		}

		if (passToSuper) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping
	 * setSoundWithPermission uses. The track index is read from pendingPermissionCode, and both
	 * pending codes are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean passToSuper = true;

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionCode, 1);
				}
				passToSuper = false;
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionCode, 2);
				}
				passToSuper = false;
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionCode, 4);
				}
				passToSuper = false;
				break;
			default:
				break;
		}
		if (passToSuper) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every control except prev and next needs a bound service and is otherwise ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// Set this activity's playlist into the service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			// Start playback of this track
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The play button resumes at the playlist's current index, or 0 with no playlist.
			playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track itself; otherwise only the
			// local index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						com.SylaTia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.SylaTia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, and back to OFF, with a toast naming each
			// step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589624_activity_title);

		// The controls layout is inflated into the stub first, so the button lookups below can
		// find views from it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				// Couldn't inflate layout
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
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
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
		boolean pendingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch makes the disk load below accept only a playlist of age 0.
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPermissionCode = savedInstanceState.getInt("PendingRingtoneType", -1);
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation after rotation doesn't start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;
		// With the manager idle, an expandable playlist is loaded from disk with a maximum age of
		// 86400000 ms (one day), or 0 while track info is pending or showing; the manager's
		// broadcast delivers it. A non-expandable playlist is built directly from the resource
		// arrays and shown at once.
		if (!Audio589624_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio589624_track_types, R.array.Audio589624_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFromDisk(pendingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				// Not expandable, just load resources once
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio589624/playlist_38";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio589624_track_files,
						R.array.Audio589624_track_titles,
						R.array.Audio589624_track_descriptions,
						R.array.Audio589624_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// With the manager busy, its later broadcast delivers the playlist. The flags are
			// recomputed only on a fresh start, since a restore already supplied them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio589624_track_types, R.array.Audio589624_track_files);
			}
			// PlaylistManager is already reading or saving playlist.
			if (Audio589624_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Have the system manage the audio stream selection
		// according to the user's selection of Media or
		// Ringtone volume for adjustment.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the accent come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the player type preference each time the activity becomes visible.
		streamSetting = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			// Bind (don't just start) the service to respond to play control clicks
			Intent startIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindingInProgress) {
			cacheBindingInProgress = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, so repeated starts
		// don't register it twice; onStop unregisters it and resets the field.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SylaTia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SylaTia.Audio589624.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Status changes are included so rows redraw whenever a download's state changes.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		// Update progress bar in case user switched app while playing
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, a status of EXPANDED triggers a fresh expansion and
		// SAVED a reload with a one-day maximum age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio589624_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromDisk(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved only when the manager isn't already saving, so two saves don't overlap.
		if (playlistExpandable && !Audio589624_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress; both flags are reset so onStart binds
		// afresh.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound || cacheBindingInProgress) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingInProgress = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped so they are found again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	/**
	 * The list position is stored on every pause, which refreshList later restores.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The dialog's scroll offset is read
	 * from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", currentTitle);
		bundle.putInt("PendingRequestCode", pendingRequestCode);
		bundle.putInt("PendingRingtoneType", pendingPermissionCode);
	}

	/**
	 * Cancelling the info task and stopping the blinker keeps them from touching this activity
	 * after it is gone.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * getSavedShuffleMode defaults to SEQUENTIAL when nothing is stored, so the playlist and
	 * service fallbacks apply only when the preferences can't be opened.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	}

	private Playlist.RepeatMode getRepeatMode() {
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
	}

	/**
	 * The local playlist is updated first, then the service's copy, then the indicator, the stored
	 * preference and the toast. Menu selections pass null and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when hasSameOrder reports
				// a different order; otherwise its order is left as it is.
				boolean sameList = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service is updated through its setter and the local playlist field directly, then the
	 * mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Modes live in one named preferences file, while the list position uses the per-activity
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}
		// SHUFFLE only changes the tint and keeps the current drawable; the other modes restore
		// the default shuffle icon with the tint color.
		switch (shuffleMode) {
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}
		// Only ONE_TRACK switches to the repeat-one icon; both active modes use the accent color
		// and OFF uses the tint.
		switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(com.SylaTia.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Runs each time the menu is shown, so the checked submenu entries follow modes changed
		// through the buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSub = shuffleItem.getSubMenu();
			if (shuffleSub != null) {
				int checkedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleSub.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSub = repeatItem.getSubMenu();
			if (repeatSub != null) {
				int checkedItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = repeatSub.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon.
		if (showShareAction) {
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
		// The refresh item is kept only for expandable playlists; its reference lets
		// show/hideRefreshAction expand and collapse it, and a progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			// Stop is handled even without a service, so the base class never sees it.
			case com.SylaTia.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			case com.SylaTia.R.id.goto_current_track:
				Toast.makeText(this,
						com.SylaTia.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.SylaTia.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.SylaTia.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat entries do nothing without a playlist, and the item then falls through to the
			// base class.
			case com.SylaTia.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.SylaTia.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.SylaTia.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.SylaTia.R.id.refresh:
				// The position is saved before expanding so refreshList can restore it afterwards.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// With a prepared service, the text is its now-playing title (unless it is
				// no_track) plus the URI for remote items; otherwise the playlist's current item
				// is described. Empty text falls back to the app name.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(sendIntent);
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Every entry uses the track index as item id and the action as group id: 6 track info, 1
		// ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 download and play, 12 download,
		// 13 cancel download, 19 delete download. onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0,
						com.SylaTia.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.SylaTia.R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0,
						com.SylaTia.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0,
						com.SylaTia.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0,
						com.SylaTia.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0,
						com.SylaTia.R.string.audio_context_menu_share);
			}
			// A remote file can be downloaded (and played), its running download cancelled, and
			// its downloaded copy deleted.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// Without a cache service the state counts as NONE, so both download entries are
				// offered. A queued or downloading track offers cancel, a downloaded one offers
				// delete.
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, com.SylaTia.R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
					menu.add(19, trackIndex, 0, com.SylaTia.R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, trackIndex, 0, com.SylaTia.R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, com.SylaTia.R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Settings.System.canWrite exists only from Android M; on earlier versions access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The request is remembered before the dialog appears. OK opens the system write-settings
	 * screen for this package under request 50; any other button or a cancel clears both codes.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = playlistIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.SylaTia");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPermissionCode = -1;
				}
			}
		);
	}

	/**
	 * The codes are stored first because the permission paths finish later, in
	 * onRequestPermissionsResult or the dialog callbacks. The request paths return early so those
	 * codes survive; only the already-granted path clears them at the end.
	 */
	private void setSoundWithPermission(int requestCode, int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = playlistIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, so onRequestPermissionsResult sees
								// 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio589624.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPermissionCode = -1;
						}
					}
				);
				return;
			} else {
				// No explanation needed, we can request the permission.
				// The pending codes are used again in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		} else {
			// Has permission already, just do it
			switch (requestCode) {
				// Request 3 maps to sound type 4.
				case 1:
					setRingtoneFromItem(playlistIndex, 1);
					break;
				case 2:
					setRingtoneFromItem(playlistIndex, 2);
					break;
				case 3:
					setRingtoneFromItem(playlistIndex, 4);
					break;
			}
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * A missing telephony service counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Sounds can be set only while external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as set in
		// onCreateItemContextMenu.
		int playlistIndex = item.getItemId();

		if (playlistIndex == -1) {
			// none of our cases -- let base class deal with it
			return super.onContextItemSelected(item);
		}

		Intent shareIntent = null;
		AudioItem selectedItem;
		switch (item.getGroupId()) {
			// Each sound action first secures write-settings access, then goes through the storage
			// permission step.
			case 1:
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, playlistIndex);
						break;
					}
					setSoundWithPermission(1, playlistIndex);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, playlistIndex);
						break;
					}
					setSoundWithPermission(2, playlistIndex);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, playlistIndex);
						break;
					}
					setSoundWithPermission(3, playlistIndex);
				}
				break;
			// A share needs a playlist and a resolvable item; otherwise an error toast is shown
			// and no share intent starts.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null) {
							String selectedItemTitle = describeTrack(selectedItem);
							if (selectedItemTitle.length() == 0) {
								selectedItemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItemTitle);
						} else {
							Toast.makeText(this, com.SylaTia.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.SylaTia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only stores the item and opens progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (playlist != null) {
					selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it once it is cached
				if (playlist != null) {
					selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Each download gets a fresh request code, so its PendingIntent does not
						// match one created for another download.
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent = createPlayIntent(playlistIndex, requestCode, selectedItem.title);
						if (pendingIntent != null) {
							// A bound cache service gets the download directly; otherwise the
							// request goes to the service through a started intent with the same
							// extras.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
								com.SylaTia.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download, with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling requires a bound cache service; without one the selection does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrack(playlistIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the index is valid.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isValidIndex(playlistIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isValidIndex(playlistIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// With this playlist in the service, playback seeks to 0 and the cached position is
			// reset; otherwise only the cached position is reset.
			case 18:
				// Does the current playlist include this track?
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(playlistIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(playlistIndex), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(playlistIndex), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes straight to a bound cache service, or through a started intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/* Builds the intent that starts playback of a track once it has been cached. */
	private PendingIntent createPlayIntent(int trackIndex, int requestCode, String title) {
		// Builds a PendingIntent for the play action that carries the track index, playlist id,
		// manager action prefix, optional title, and a nested PendingIntent wrapping the manager's
		// load intent for the saved playlist file. Each PendingIntent gets its own request code.
		Playlist currentPlaylist = playlist;
		Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
		if (currentPlaylist != null) {
			playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
				Audio589624_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.SylaTia.extra.TITLE", title);
		}
		Intent loadIntent = Audio589624_PlaylistManager.createLoadIntent(this, "Audio589624_playlist.json");
		playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(this, requestCode, playIntent, 0);
	}

	/**
	 * Gives "audio_event": "Audio" lower-cased plus "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist is handed to the manager through a static field before the save request starts,
	 * so the manager finds it when the request arrives.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SylaTia.Audio589624.PlaylistManager.action.SAVE", null, this,
				Audio589624_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589624_playlist.json");
		Audio589624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds and goes to the manager unchanged.
	 */
	private void loadPlaylistFromDisk(long maxAge) {
		Intent intent = new Intent("com.SylaTia.Audio589624.PlaylistManager.action.LOAD", null, this,
				Audio589624_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589624_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * An empty playlist carrying the name, source, modes and owner is placed in the manager before
	 * the request, and the resource array ids tell it which tracks to expand. The request asks for
	 * a save afterwards, and the refresh progress is shown.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SylaTia.Audio589624.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589624_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio589624/playlist_38";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio589624_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589624_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589624_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589624_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589624_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589624_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Null, or the URL whose fetch last failed, counts as not new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Paths are resolved against the cache service's directory; no service or an empty path counts
	 * as missing.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getDirectory(), path).exists();
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track details load, and dialog 2 the
	 * details themselves. Dialogs made here are reused by showDialog until removeDialog discards
	 * them, and onPrepareDialog refreshes them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling progress discards the fetch task and pending item; with no
						// task running the dialog is left to close on its own.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fields are filled only while showingTrackInfo is true. The title falls back to
				// track_has_no_title; every other section, with its heading and divider, is hidden
				// when its text is null or empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the saved offset is applied after the dialog has laid
								// out its content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Live streams fetch metadata unless their URL failed before; other tracks read
				// their tags from an asset descriptor or their URI. With no pending item the
				// progress dialog is simply removed.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							// Fetch the stream's metadata in the background
							MetadataTask task = new MetadataTask(new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
									// Compared by identity with DownloadResult.empty().
									DownloadResult metadata = result != DownloadResult.empty() ? result : null;
									// An empty result, which a failed lookup gives, counts as failure
									// and is remembered, so the next request skips the fetch.
									if (metadata == null) {
										lastBadUrl = item.uri;
									}
									showTrackInfo(item, metadata);
								}
							});
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// A URL that failed earlier shows the dialog at once without metadata,
							// so setTrackInfo fills only the title and description.
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
								// Task state is cleared in the callback, and the dialog work is
								// posted to the handler created with this activity.
								infoTask = null;
								pendingItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										AudioItem details = tags;
										// The tag title wins when present, else the item title;
										// album, artist and year come from the tags or are empty.
										trackInfoTitle = details != null && details.title != null && details.title.length() > 0
												? details.title : item.title;
										trackInfoAlbum = details != null ? details.album : "";
										trackInfoArtist = details != null ? details.artist : "";
										trackInfoYear = details != null ? details.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String assetName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset names are prefixed with the playlist folder when it is
								// set.
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							} catch (IOException ioe) {
								// If the asset can't be opened, the progress dialog is dismissed
								// and the URI remembered as failed.
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											lastBadUrl = item.uri;
										}
									});
								}
							}
						} else {
							// Read the track's details in the background
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Cleared before posting, so a new request can start right away.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Progress is removed before the details dialog is filled and shown, with its
					// scroll reset to the top.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/* Fills the track info dialog fields from a stream's metadata. */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// Only a non-empty result adds metadata: the song title follows the item title after a
		// blank line, and the info text lists online status (status non-zero), current and unique
		// listeners, peak, maximum and bitrate. Without a result only the title and description
		// are set.
		String infoText;
		if (result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + separator + separator +
							result.getSongTitle()) : item.title;
			infoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					separator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					separator +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			infoText = "";
		}
		trackInfoShoutcast = infoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showToast(String message) {
		// Null or empty messages are dropped.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/* Applies the accent and tint colors to the music controls.
	 * Passing -1 takes the accent color from the toolbar theme.
	 */
	private void applyThemeColors(int accentColor) {
		// With -1 and no toolbar theme, the previous accent is kept. The tint starts equal to the
		// accent and becomes the theme's secondary color when a toolbar theme exists; the play,
		// pause, prev, next buttons and time labels take the accent, the shuffle and repeat
		// indicators the tint.
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		this.tintColor = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.tintColor = ThemeUtils.getSecondaryColor(toolbarContext, this.accentColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.accentColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.accentColor);
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateSeekBar() {
		// Looked up anew on every call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Not playing this playlist resets the controls to an idle state: disabled seek bar, zero
		// times, the no_track title and rows redrawn.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		// Before the track is prepared the bar only shows zero.
		if (audioService.isPrepared()) {
			// Max is the duration, in the units getCurrentPosition uses. The title is taken from the
			// service only while no real title is shown.
			seekBar.setMax(audioService.getDuration());
			if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// -1 means the position is unknown and shows as "0:00"; a duration of -1 likewise
			// shows "0:00".
			int position = audioService.getCurrentPosition();
			String currentPositionString = "0:00";
			if (position != -1) {
				seekBar.setProgress(position);
				currentPositionString = com.SylaTia.TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(currentPositionString);
			String totalTimeString = "0:00";
			int duration = audioService.getDuration();
			if (duration != -1) {
				totalTimeString = com.SylaTia.TimeFormatter.format(duration);
			}
			setTotalTime(totalTimeString);
			// Starts the one-second progress updates while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service plays this playlist; the time
				// label follows the drag either way.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this playlist is playing; otherwise the play button
		// shows.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		// Does nothing until the time label has been found.
		if (blinker == null || currentTimeView == null) {
			return;
		}
		blinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and telephony for ringtones. The item, playlist folder and sound type are then passed to
		// SetRingtoneService.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, com.SylaTia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
		if (selectedItem == null) {
			Toast.makeText(this,
				com.SylaTia.R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.type.isLiveStream()) {
			// getSoundTypeName accepts only 1, 2 and 4 and throws for any other type.
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == 1) {
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void restoreListPosition() {
		// Falls back to the top when no position has been saved.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		if (pref == null) {
			return;
		}
		int listIndex = pref.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// -1, meaning no row is fully visible, is stored as 0; the player state and current track
		// are stored alongside.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		if (pref == null) {
			return;
		}
		SharedPreferences.Editor ed = pref.edit();

		if (ed == null) {
			return;
		}
		ed.putInt("listIndex", listIndex);
		if (playlist != null) {
			ed.putString("playerState", playlist.playerState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}
		ed.commit();
	}

	/**
	 * Maps sound types 1, 2 and 4 to their string resources and throws for anything else.
	 */
	private String getSoundTypeName(int soundType) {
		int descId;
		switch (soundType) {
			case 1:
				descId = R.string.ringtone;
				break;
			case 2:
				descId = R.string.notification_sound;
				break;
			case 4:
				descId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(descId);
	}

	private void hideRefreshAction() {
		// Also clears the pending flag, so a later menu creation won't start progress.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/* Shows the refresh progress on the menu item, or remembers to do so
	 * once the menu has been created. */
	private void showRefreshAction() {
		// Without the menu item the request is remembered and applied in onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * The content ad is loaded again into the same layout after a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

}
