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

import com.SylaTia.AudioService.PlaybackState;
import com.SylaTia.CacheItem.CacheState;
import com.SylaTia.Playlist.RepeatMode;
import com.SylaTia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so onClick, onItemClick and
 * onCreateItemContextMenu below are called by the views and by the adapter.
 */
public class Audio589550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// an object that checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Swatch color received in onToolbarSwatchReady and painted onto the player bar; it keeps its
	 * default until a swatch other than -1 arrives.
	 */
	private int toolbarColor;

	// audio service variables
	private AudioService audioService;

	/**
	 * Last text passed to setTrackTitle, including empty and no_track values; it is saved under
	 * StatusText and compared with the no_track string to decide whether a stopped player should
	 * blank the title.
	 */
	private String statusText;

	/**
	 * Uri of the last live stream whose metadata lookup came back empty; isNewHtml compares
	 * against it so dialog 3 skips a repeat lookup of the same stream. It survives recreation
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	// audio cache service variables
	private AudioCacheService audioCacheService;

	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Set before bindService so onStart does not bind the cache service twice while the connection
	 * is still pending; onStop unbinds when either this flag or cacheBound is set.
	 */
	private boolean cacheBindRequested;

	// a local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// a broadcast receiver for UI changes from the audioService
	private AudioServiceReceiver audioServiceReceiver;

	// a broadcast receiver for results from the setRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;

	// a broadcast receiver for results from the playlistManagerService
	private PlaylistManagerReceiver playlistManagerReceiver;

	// a broadcast receiver for changes from the audioCacheService
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * The running cache reconciliation, kept so startCacheSync and onStop can cancel it before
	 * starting another one or leaving.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion; it selects
	 * between the PlaylistManager load and expand path and building the playlist straight from
	 * resources, and makes onStop save and onRestart reload.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start the first track once the service and the playlist are both available;
	 * onCreate resets it to false, and onServiceConnected and refreshList clear it after acting on
	 * it.
	 */
	private boolean pendingAutoPlay;

	// a retained RecyclerView
	protected RecyclerView recyclerView;

	// a retained layoutManager for the RecyclerView
	protected LinearLayoutManager layoutManager;

	// menu items
	private MenuItem refreshMenuItem;

	// indicate if data is being loaded
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	// Track Info elements
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for new results.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog (id 2); showTrackInfo fills them, onPrepareDialog
	 * copies them into the views and hides each section whose value is null or empty, and all of
	 * them are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it, and onCreate uses it after
	 * recreation to force an immediate playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Running metadata lookup started by onPrepareDialog(3); cancelling the progress dialog or
	 * destroying the activity cancels it, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose info was requested from the context menu; it links showDialog(3) to
	 * onPrepareDialog, which reads it to start the lookup, and it is saved as a Parcelable so a
	 * lookup in progress can be started again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Tags delivered by the non-live listener in onPrepareDialog; showTrackInfo reads and clears
	 * it, so live streams, whose listener does not set it, show empty artist, album and year.
	 */
	private AudioItem pendingTags;

	// the channel ID obtained from AppInfo
	int channelId = -1;

	/**
	 * The playlist this screen shows; it may be replaced by a loaded or expanded one, or by the
	 * service's own instance when isSamePlaylist matches, so the activity and the service then
	 * share one object.
	 */
	private Playlist playlist;

	private AdController adController;

	/**
	 * Context-menu category (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a
	 * permission; -1 means none. It doubles as the runtime permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name this holds the list position of the track for the pending request; -1 means
	 * none. Both pending values are saved so the request survives recreation while the system
	 * screen or a dialog is up.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views looked up lazily and cached; onStop drops trackTitleView and seekBar, and playTrack
	 * drops trackTitleView, so they are found again on next use.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// a toast to show messages in the UI
	private Toast toast = null;

	/**
	 * Tint for play, pause, prev and next buttons and the time and title text; applyThemeColors
	 * replaces this starting value from the toolbar theme or from a swatch color.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors starts
	 * it equal to primaryColor and takes the theme's secondary color when a toolbar theme exists.
	 */
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set only in onServiceConnected; bindRequested marks a bindService call in
	 * flight so onStart does not bind twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context-menu entries and the share menu, checked by
	 * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Visibility the blink runnable applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler built with no arguments is bound to the thread that creates the activity; dialog
	 * and toast work from metadata callbacks is posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It is consumed
	 * and reset by onServiceConnected or refreshList, whichever first finds both the playlist and
	 * the service.
	 */
	private int pendingTrackIndex = -1;

	// a callback for the service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// called when the connection is made
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; get() can yield null, which
			// the checks below allow for. These callbacks serve the binds made in onStart and
			// playTrack and run on the main thread.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// get started with the current state
			updatePlaybackUi();
			// Starts blinking for a service already paused on this playlist, matching what the
			// Paused branch of AudioServiceReceiver does on a state change.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == PlaybackState.Paused) {
				if (null != blinkRunner) {
					blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist; a service that holds the same playlist
				// gives us its instance instead, so both act on one object and one current index;
				// a service holding a different playlist is left untouched.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// assign the activity playlist to the audio service
					audioService.setPlaylist(playlist);
					// retryCount and auto resume are reset whenever the service is handed a
					// playlist here, and the same pair is reset before the other direct service
					// commands in this class.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// the service has its own playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						// The adapter is repointed as well, otherwise the rows would keep showing
						// the object that was just replaced.
						PlaylistAdapter adapter = (PlaylistAdapter)
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A track index from the launching intent wins over pendingAutoPlay, which plays
				// index 0; both are cleared so a later reconnect does not start them again.
				if (pendingTrackIndex >= 0) {
					// play the selected item directly
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			// shuffle and repeat indicators are displayed
			updateShuffleIndicator(getShuffleMode());
			// The indicators are refreshed last, after any playlist swap above, so they reflect
			// the modes of the playlist now held.
			updateRepeatIndicator(getRepeatMode());
		}

		// called when the connection is severed
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// a callback for the cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// called when the connection is made
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the audio connection.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// use a local filename
			audioCacheService.loadCache("audio_cache.dat");
			// Both cache files are named before the adapter receives the service and before the
			// first sync, since both read cache entries.
			audioCacheService.openCache("Audio589550_cache.dat");
			// refreshList may already have created the adapter; if it has not, refreshList
			// attaches the service when it does.
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		// called when the connection is severed
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the field stops later sync tasks, context-menu handlers and
			// isCachedFileAvailable from using a disconnected service.
			cacheBound = false;
			audioCacheService = null;
			adController = null;
		}
	};

	// a Runnable to blink the current time text
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The runnable only toggles visibility, while blinkRunner.start and stop control when
			// it runs; until setCurrentTime has looked up the label, the toggle does nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// a Runnable to keep the progress bar and current time in sync
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Started by updatePlaybackUi; each run copies the service position into the seek bar
			// and time label, then reposts itself 1000 ms later while the service is playing, so
			// the loop ends by itself once playback stops or pauses.
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// A position of -1 means none is known; the label then shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// repeat after a second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event", built by lowercasing "Audio" and appending the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// a BroadcastReceiver for the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the PlaylistManager actions registered in onStart: LOADED and EXPANDED
			// install the manager's current playlist, NOT_LOADED falls back to expansion, SAVED
			// needs nothing, and ERROR only stops the spinner after a failed expansion.
			final String action = intent.getAction();
			if ("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check if the AudioService is using our playlist
				boolean samePlaylist = false;
				// samePlaylist is judged against the playlist still held here before replacement:
				// true when the service has no playlist or holds this one, which can only happen
				// with audioService non-null, so the later setPlaylist call is reached only with a
				// bound service.
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (null == oldPlaylist || oldPlaylist.isSamePlaylist(playlist)) {
						samePlaylist = true;
					}
				}

				// save the state of the current playlist before replacing it
				RepeatMode repeatMode = getRepeatMode();
				// getRepeatMode and getShuffleMode can fall back to the playlist field, so they
				// are read before the field is reassigned.
				ShuffleMode shuffleMode = getShuffleMode();

				// get the current playlist from the PlaylistManager
				Playlist currentPlaylist = Audio589550_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen and the service unchanged.
				if (currentPlaylist != null) {
					// set the playlist
					playlist = currentPlaylist;
					// restore the playlist state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and state into the
					// new playlist before refreshList rebuilds the rows and possibly starts a
					// pending track.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back through savePlaylist, which also stores it
					// as the manager's current playlist.
					savePlaylist();
					// Hands the new object over again so a service that held this playlist or none
					// plays from the same instance the list shows.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// Restores the paused blink, as onServiceConnected does.
					if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (null != blinkRunner) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist
				expandPlaylist();
			} else if ("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check if the AudioService is using our playlist
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (null == oldPlaylist || oldPlaylist.isSamePlaylist(playlist)) {
						samePlaylist = true;
					}
				}

				// save the state of the current playlist before replacing it
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// get the expanded playlist from the PlaylistManager
				Playlist currentPlaylist = Audio589550_PlaylistManager.getCurrentPlaylist();
				// Unlike LOADED, nothing is saved here, because expandPlaylist sends the EXPAND
				// request with SAVE_AFTER_EXPANDING set. The spinner stops below even when no
				// playlist came back.
				if (currentPlaylist != null) {
					// set the playlist
					playlist = currentPlaylist;
					// restore the playlist state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// stop the progress bar
				stopRefreshAnimation();
			} else if ("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// don't need to do anything
			} else if ("com.SylaTia.Audio589550.PlaylistManager.broadcast.ERROR".equals(action)) {
				// check the saved status
				final String savedStatusString = intent.getStringExtra(
					"com.SylaTia.PlaylistManager.extra.STATUS");
				// A missing STATUS extra is ignored; a present one must name a PlaylistStatus
				// constant, since valueOf throws otherwise.
				if (savedStatusString != null) {
					PlaylistStatus savedStatus = PlaylistStatus.valueOf(
						savedStatusString);
					switch (savedStatus) {
					case ERROR_EXPANDING:
						// stop the progress bar
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// a BroadcastReceiver for the SetRingtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// don't need to do anything
			} else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
				// don't need to do anything
			}
		}
	}

	// a BroadcastReceiver for the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is bound and holds this playlist, so
			// playback of another playlist does not drive these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
				// name and on null.
				final String state = intent.getStringExtra("com.SylaTia.extra.STATE");
				switch (PlaybackState.valueOf(state)) {
				// Preparing shows the new title, the pause button and a zeroed position before the
				// track starts.
				case Preparing:
					// display what's playing
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlinking();
					// reset the progress bar to zero
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A full refresh picks up the new duration and restarts the progress ticker before
				// the buttons are switched.
				case Playing:
					// want to switch between play and pause buttons
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlinking();
					break;
				case Paused:
					// want to switch between pause and play buttons
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				// seekBar may have been dropped by onStop, so it is looked up again before
				// zeroing.
				case Stopped:
					// reset the progress bar to zero
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetBlinking();
					// Stopping blanks a real track title but leaves the no_track text in place.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						// don't display anything
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// we need to update the list to reflect cache changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each state change rebuilds the rows so they reflect the new playback state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts set the bar and label directly, without waiting for the
				// one-second ticker.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; a real one is blanked while the
				// service is stopped, unless the no_track text is already showing.
				if (null == nowPlaying || 0 == nowPlaying.length()) {
					// no track title
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// don't display anything
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
				// not handled
			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a broadcast without one changes
				// nothing.
				final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// a BroadcastReceiver for the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE, LOADED and ERROR all end in a full adapter refresh; LOADED also
			// reconciles the cache with the disk.
			final String action = intent.getAction();
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				// check the loaded cache against the files on disk
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				// a download error names its file in FILE and its message in ERROR_MESSAGE
				final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// Falls back to the file name when there is no message; showToast ignores a null
				// or empty result.
				showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			// we need to update the list to reflect cache changes
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// starts bringing the cache state of the playlist up to date, cancelling a running sync
	private void startCacheSync() {
		// cancel(true) also interrupts the worker, and doInBackground checks isCancelled between
		// items, so an old sync stops early; a cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so it triggers no refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reaches the playlist and both services through this reference rather than
		// through the outer instance.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/*
	 * Returns the human-readable name of the ringtone type.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Maps RingtoneManager types to display names; only the three types used in this class are
		// accepted, and any other throws IllegalArgumentException.
		final int nameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	// We call this to start the process of setting the selected audio item as
	// the specified type of sound.
	private void setAsSound(int position, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid position, a non-live
		// item, and a phone for ringtones; each failure ends in a long toast naming the problem.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// not handled
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// check for Wi-Fi tablet
						final boolean hasPhone = hasPhone();
						// Devices without telephony, as hasPhone reports them, cannot take a
						// ringtone, but notification and alarm sounds go ahead.
						if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
							// don't handle Wi-Fi tablet ringtone
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// call the service that will set the sound
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist's folder and the type;
							// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
							// broadcasts.
							intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// Called when the user selects a context menu item
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item ID is the list position set by onCreateItemContextMenu and the group ID selects
		// the action; for example group 2 with ID 5 sets track 5 as the notification sound.
		final int contextId = menuItem.getItemId();

		// if the context ID is not set just return the super action
		if (contextId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int category = menuItem.getGroupId();

		switch (category) {
		case 1:
			// Sound groups 1 to 3 first need write-settings access on Android 6 and later; without
			// it the user is sent to the system settings screen, and onActivityResult resumes the
			// request.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(1, contextId);
				} else {
					// ask to write the ringtone
					requestWriteSettingsAccess(1, contextId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(2, contextId);
				} else {
					// ask to write the ringtone
					requestWriteSettingsAccess(2, contextId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(3, contextId);
				} else {
					// ask to write the ringtone
					requestWriteSettingsAccess(3, contextId);
				}
			}
			break;
		case 4:
			// Shares the item's description as plain text, with buildTrackDescription wrapping it
			// in the listening_to string.
			if (shareTrackEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(contextId);
					if (item != null) {
						// build a string describing the track
						String trackDescription = buildTrackDescription(item);
						if (trackDescription.length() == 0) {
							trackDescription = getString(R.string.listening_to,
								AppInfo.getAppName(this, channelId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			// download and play
			if (playlist != null) {
				final AudioItem item = playlist.getItem(contextId);
				// ignore live streams
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					// Download and play packs the play command into a PendingIntent for the cache
					// service to fire later. Fresh request codes from IdGenerator keep these
					// PendingIntents distinct, because PendingIntent matching ignores extras and
					// would otherwise hand back an existing one with an older track index.
					int scanRequestCode = IdGenerator.next();
					Playlist savePlaylist = playlist;
					String trackTitle = item.title;

					// build the play intent to run once the download is complete
					Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null,
						Audio589550.this, AudioService.class);
					playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", contextId);
					playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
					if (null != savePlaylist) {
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", savePlaylist.id);
					}
					playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
						Audio589550_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
					}

					// A nested PendingIntent for the playlist manager's load request, naming this
					// screen's playlist file, travels inside the play intent.
					Intent loadIntent = Audio589550_PlaylistManager.createLoadIntent(
						Audio589550.this, "Audio589550_playlist.json");
					playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(Audio589550.this,
						IdGenerator.next(), loadIntent, 0));

					final PendingIntent savePlay = PendingIntent.getService(
						Audio589550.this, scanRequestCode,
						playIntent, 0);
					// With the cache service bound the download goes straight to it; otherwise a
					// DOWNLOAD intent starts the service with the same auto-play PendingIntent.
					if (savePlay != null) {
						AudioCacheService current = audioCacheService;
						if (current != null) {
							current.download(item.uri, false, true, savePlay);
						} else {
							// start the service to download and receive the auto-play intent
							Intent serviceIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT",
								savePlay);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(contextId);
				// ignore live streams
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					// Plain download takes the same two routes as above, with AUTOPLAY false and
					// no play intent.
					Intent intent;
					AudioCacheService current = audioCacheService;
					if (current == null) {
						// start the cache service to download the track
						intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
						intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						current.download(item.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null) {
				// Cancelling needs the bound service; without it the request is dropped.
				AudioCacheService current = audioCacheService;
				if (current != null) {
					final AudioItem item = playlist.getItem(contextId);
					if (item != null) {
						current.cancelDownload(item.uri);
					}
				}
			}
			break;
		// Groups 14 and 15 both play the track at this position.
		case 14:
		case 15:
			playTrack(contextId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this playlist and its current index is
		// this row, so a menu opened on another row cannot pause or stop the track that is
		// playing.
		case 16:
			// pause menu
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(contextId)) {
				// reset the player type
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
			}
			break;
		case 17:
			// stop menu
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(contextId)) {
				// reset the player type
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}
			break;
		// Resume from beginning rewinds the service when this row is the current track and zeroes
		// the cache's saved position for the row's uri; either change refreshes the list.
		case 18:
			// resume from beginning menu
			if (audioService != null && playlist != null) {
				boolean playingTrack = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
					// reset the player type
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					playingTrack = true;
				}
				if (audioCacheService != null) {
					// remove the saved position
					audioCacheService.setPosition(playlist.getUri(contextId), 0);
					playingTrack = true;
				}
				if (playingTrack) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the downloaded copy, either directly or through a DELETE intent when the cache
		// service is not bound.
		case 19:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(contextId);
				if (item != null) {
					Intent intent;
					AudioCacheService current = audioCacheService;
					if (current == null) {
						// delete the downloaded file
						intent = new Intent("com.SylaTia.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						current.delete(item.uri);
					}
				}
			}
			break;
		// Track info stores the item in pendingItem for onPrepareDialog(3), which starts the
		// metadata lookup when the progress dialog is shown.
		case 6:
			// show the track information
			if (playlist != null) {
				AudioItem item = playlist.getItem(contextId);
				if (item != null) {
					// remember the item as we need to know its URL
					pendingItem = item;

					// request track info
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Handled groups return true even when their checks stopped them from acting, so the menu
		// event does not reach super.
		return true;
	}

	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// obtain a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589550_activity_title);
		Intent intent;

		// set up the playback controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The stub swaps in the music_controls layout; with NO_ID the inflated root keeps the
			// id from its own layout.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				// hide the view
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once here and their clicks are handled in onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev/Next buttons
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		// custom indicators
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Fixed size tells the RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// channelId is taken from the theme once; AppInfo.getAppName uses it for the fallback
		// share text.
		if (channelId == -1) {
			channelId = AppInfo.getThemeId(this);
		}

		boolean markExpanded = false;

		// The keys read here are the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An open track info dialog or a lookup in progress forces the playlist load below to
			// use a maximum age of 0.
			markExpanded = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// restore the track name
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the saved title at once; the service connection may replace it later.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
		}

		intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation does not start the same track
		// again.
		if (intent != null && savedInstanceState == null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, no new request is sent and
		// PlaylistManagerReceiver handles its broadcast. The expandable flag is recomputed only on
		// a fresh start, since otherwise the restored value is used.
		if (Audio589550_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio589550_track_types, R.array.Audio589550_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion in progress shows the spinner; a load does not.
			if (Audio589550_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio589550_track_types, R.array.Audio589550_track_files);

			// if the playlist can expand, then load or expand it.
			// if it can't expand then just build it.
			if (playlistExpandable) {
				// show the refresh icon
				needRefreshAction = true;

				// load the playlist if it is older than a day,
				// or immediately when track info is being shown or acquired
				long currentTime = 24 * 60 * 60 * 1000;
				// The default age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with the dialog
				// flags set it drops to 0.
				if ((showingTrackInfo) || (markExpanded)) {
					currentTime = 0;
				}
				loadPlaylistIfStale(currentTime);
			} else {
				// create the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// A non-expandable playlist is built synchronously from the four resource arrays,
				// under the same name and source that expandPlaylist uses, with the current
				// shuffle and repeat modes and this class as owner.
				expander.name = "Audio589550/playlist_42";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio589550_track_files,
					R.array.Audio589550_track_titles,
					R.array.Audio589550_track_descriptions,
					R.array.Audio589550_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				// refreshList creates the adapter for the new playlist and can start a pending
				// track once the service is bound.
				refreshList();
			}
		}

		// we want the hardware volume buttons to apply to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme rather than from a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 shows track info and 3 is the indeterminate progress shown while
		// metadata loads. Android calls this once per id until removeDialog, and calls
		// onPrepareDialog before each showing, which is where both get their content.
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
					// treated as open on recreation.
					showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).
			create();
			break;
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog abandons the lookup; removeDialog discards
					// dialog 3 so the next request builds a fresh one.
					if (metadataTask != null) {
						// ignore the result
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return (dialog);
	}

	/**
	 * A custom value of -1 takes the primary color from the toolbar theme when that attribute
	 * resolves to a non-zero resource; any other value becomes the primary color directly. Primary
	 * tints play, pause, prev, next and the text labels; secondary tints the shuffle and repeat
	 * indicators, whose update methods switch an active one to primary.
	 */
	private void applyThemeColors(int custom) {
		if (custom == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = custom;
		}
		secondaryColor = primaryColor;

		// if we've specified a toolbar theme then use its subtitle color
		// for the indicators
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 leaves the player bar's background alone; the text color is always passed
		// on, and -1 there falls back to the theme colors.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
			if (playerBar != null) {
				playerBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589550_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Called when the user clicks a list item
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; any other starts playback at that row.
		if (position >= 0) {
			// Play the track.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's item ID is the row position and its group ID is the action code that
		// onContextItemSelected switches on; a null item still gets the generic header and the
		// sound and share entries.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					// set the generic header for the dialog
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtone is offered only on devices with telephony; notification and alarm are
				// offered regardless.
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareTrackEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// a remote file can be downloaded, its download cancelled and its copy deleted
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					// Without a bound cache service the state counts as NONE and the downloaded
					// check is skipped, so both download entries are offered.
					CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheState.NONE;
					if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					} else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					} else {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sends a LOAD request to the playlist manager service with this screen's playlist file name
	 * and the given maximum age in milliseconds; PlaylistManagerReceiver handles the LOADED and
	 * NOT_LOADED broadcasts.
	 */
	private void loadPlaylistIfStale(final long lastUpdatedMaxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.SylaTia.Audio589550.PlaylistManager.action.LOAD",
				null, this, Audio589550_PlaylistManager.class);
		loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
			"Audio589550_playlist.json");
		loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
			lastUpdatedMaxAgeMilliseconds);
		startService(loadIntent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the categories used by requestRingtoneAccess, and
		// pendingPermissionType holds the row, so a grant retries setAsSound for that row with the
		// matching type. A denial just drops the request, and both pending fields are cleared
		// after the switch in every case.
		switch (requestCode) {
		case 1:
			// if the request is granted, try again
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// if the request is granted, try again
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// if the request is granted, try again
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished metadata lookup, drops the pending item and the service reference,
		// and stops the blink runner before the base teardown.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkRunner.stop();
		super.onDestroy();
	}

	// called to save the state of the activity
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate; the dialog scroll offset is captured
		// only while dialog 2 is open.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// save the current track name
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingPermissionRequest);
		outState.putInt("PendingRingtoneType", pendingPermissionType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsAccess. If write-settings access is now
		// granted, the saved category and row go through requestRingtoneAccess, which then handles
		// the storage permission; otherwise the pending request is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestRingtoneAccess(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		// Binds both services and registers the four local receivers; each step is guarded by a
		// flag or a null field so repeated onStart calls do not bind or register twice, and onStop
		// undoes each step.
		super.onStart();

		// obtain a player type based on user preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// create and bind the service if necessary
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.SylaTia.audio.action.START", null,
				this, AudioService.class);
			// BIND_AUTO_CREATE creates the service when needed; the START action and player type 0
			// travel with the bind intent.
			startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind the cache service if necessary
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register the broadcast receiver if necessary
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			filter.addAction("com.SylaTia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register the broadcast receiver if necessary
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register the broadcast receiver if necessary
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
				"com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SylaTia.Audio589550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SylaTia.Audio589550.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// register the broadcast receiver if necessary
		if (cacheServiceReceiver == null) {
			// STATUS_CHANGE has no branch of its own in AudioCacheServiceReceiver but still
			// triggers its list refresh.
			final IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		// Refreshes the controls at once; before the service connects this shows the no_track
		// state when the seek bar exists.
		updatePlaybackUi();
	}

	// called when the activity is no longer visible
	@Override
	public void onStop() {
		// An expandable playlist is saved on leaving unless the manager is already saving or
		// expanding.
		super.onStop();

		// save the playlist if we have expanded it
		if (playlistExpandable) {
			if (!Audio589550_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the cache service is unbound, since it reads that
		// service from its worker thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was only requested is released too, so a connection still pending is not
		// left behind; the flags are then reset for the next onStart.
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

		// unregister the broadcast receivers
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

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// called when the activity is no longer interacting with the user
	@Override
	public void onPause() {
		// The first fully visible row is stored so restoreListPosition can scroll back to it.
		super.onPause();

		// save the current position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// On return to an expandable playlist, a manager status of EXPANDED triggers a new
		// expansion and SAVED a load with a one-day maximum age; other statuses do nothing.
		super.onRestart();

		// check if we need to expand or reload the playlist
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio589550_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	// called when restoring the activity from a saved state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// checks that a cached file still exists on disk
	private boolean isCachedFileAvailable(String filePath) {
		// A cached entry counts as present only with a bound cache service, a non-empty file name
		// and an existing file of that name in the service's directory; a file deleted from that
		// directory yields false.
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getDirectory(), filePath).exists();
	}

	// task that brings the cache state of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it from the worker thread.
		 */
		Audio589550 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Returns Boolean true when any cache record was changed, which onPostExecute turns
			// into a single adapter refresh.
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage state is read once per run; unreadable storage clears the downloaded
				// flag of every cached playlist entry that has one.
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();
				if (activity.audioService != null) {
					// determine if the currently selected item is being played
					boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = currentPlaylist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							final String audioUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								// Two kinds of records disagree with the disk: one flagged
								// downloaded whose file is gone loses the flag, and one in state
								// DOWNLOADED without the flag gains it if the file exists or drops
								// to NONE if not.
								if (cacheItem.downloaded) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										// no longer downloaded
										activity.audioCacheService.setDownloaded(audioUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// mark the track as being downloaded
										activity.audioCacheService.setDownloaded(audioUrl, true);
									} else {
										// no longer downloaded
										activity.audioCacheService.setState(audioUrl, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued entries are handed to download again when storage is
								// writable; live streams and non-cacheable items are skipped.
								if (storageWritable && cacheState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setState(audioUrl, CacheState.STOPPED);
									changed = true;
								}
							}
							// check if we are this audio item
							if (samePlaylist && isCurrent) {
								CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheState.STREAMING;
									} else {
										cacheState = CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheState.PAUSED;
								}
								activity.audioCacheService.setState(audioUrl, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded reconciliation runs and
					// playback states are left alone.
					int numItems = currentPlaylist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							final String audioUrl = item.uri;
							if (activity.audioCacheService.contains(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if (cacheItem.downloaded) {
									// continue skips the changed flag when the record already
									// agrees with the disk.
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(audioUrl, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioUrl, true);
									} else {
										activity.audioCacheService.setState(audioUrl, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService current = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run skips the refresh, as does a run that changed nothing.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// update the adapter with any relevant cache service changes
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Stores the category and row, then asks for WRITE_EXTERNAL_STORAGE if it is missing, first
	 * showing a rationale dialog when Android says one is due. The request code is the category,
	 * so onRequestPermissionsResult can pick the sound type. With the permission already held, it
	 * dispatches to setAsSound at once and clears the pending pair.
	 */
	private void requestRingtoneAccess(int category, int contextId) {
		// save the pending request
		pendingPermissionRequest = category;
		pendingPermissionType = contextId;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The Cancel button shares this listener, so any button other than OK
						// drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio589550.this,
								new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			// callback is onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				category); // use context menu category as the request code
			return;
		}

		switch (category) {
		case 1:
			setAsSound(contextId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(contextId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(contextId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed starts once the item is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu option
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// handle option selections
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// consumed decides whether super also receives the item: the shuffle choices leave it
		// false, and the repeat choices set it only when a playlist exists.
		boolean consumed = false;

		final int itemId = menuItem.getItemId();

		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

init:	switch (itemId) {
		case R.id.stop:
			// stop playing now
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break init;
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break init;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		case R.id.share:
			// While the service has a prepared track, the text is listening_to with the
			// now-playing text, plus the uri for remote items; otherwise it comes from the
			// playlist's current item, and as a last resort from the app name.
			String trackDescription = "";
			// share the current track description in a text message
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, trackName);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					// add the web page
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = buildTrackDescription(playlist.getCurrentItem());
				}
			}
			// if we could not get the track description, then
			// describe the app in general
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to,
							AppInfo.getAppName(this, channelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.refresh:
			// The list position is saved before expansion so refreshList can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.goto_current_track:
			consumed = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
				show();
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing of a managed dialog: for id 2 it fills the track info views,
		// for id 3 it starts the metadata lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		// we need to update the track info data for a dialog
		if (id == 2) {
			// if we were showing the track info and it is already inflated
			// update the data and make the appropriate child views visible
			if (showingTrackInfo && (trackInfoView != null)) {
				// display the track title
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title is replaced by track_has_no_title; each section below is hidden
				// with its heading and divider when its value is null or empty.
				if (text != null) {
					String trackString;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackString = trackInfoTitle;
					} else {
						trackString = getString(R.string.track_has_no_title);
					}
					text.setText(trackString);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// display the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new description text
						// has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// no description item should be visible
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// the progress dialog is shown - now start the metadata task
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is looked up only if its uri differs from the last one that
				// failed; a repeat shows the dialog at once with an empty result and the item's
				// own fields.
				if (item.type.isLiveStream()) {
					// only look up the stream metadata if it has not failed before
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult downloadResult) {
								showTrackInfo(item, downloadResult);
							}
						};
						// The live-stream listener records no tags, so artist, album and year stay
						// empty for streams.
						MetadataTask task = new MetadataTask(listener);
						this.metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				this.pendingItem = item;

				StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
					@Override
					public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult downloadResult) {
						pendingTags = tags;
						showTrackInfo(item, downloadResult);
					}
				};

				// Asset tracks are read through a file descriptor; a non-empty playlist folder
				// prefixes the uri, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.metadataTask = task;
					try {
						String filePath = item.uri;
						String prefix = (playlist != null) ? playlist.folder : null;
						// prepend the asset folder if necessary
						if (prefix != null && !"".equals(prefix)) {
							filePath = prefix + "/" + filePath;
						}
						AssetFileDescriptor afd = this.getAssets().openFd(filePath);

						// execute the task
						task.execute(afd);
						return;
					} catch (IOException e) {
						// A missing asset abandons the lookup; removing the dialog and showing the
						// toast are posted so they run after this preparation returns rather than
						// during it.
						e.printStackTrace();

						// stop attempting to create the dialog and show a Toast
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio589550.this,
										getString(R.string
										.error_reading_file, item.uri),
										Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Any other non-live item goes to StreamInfoTask with its uri.
				StreamInfoTask task = new StreamInfoTask(listener);
				this.metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// we could not obtain a reference to the item we want to
			// get information about
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio589550.this,
							R.string.error_no_current_track,
							Toast.LENGTH_LONG).show();
					}});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entries matching the current modes before the menu opens; any repeat
		// mode other than ONE_TRACK and ALL_TRACKS ticks Off.
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem subItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(final String message) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it; null or empty messages are ignored.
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

	private RepeatMode getSavedRepeatMode() {
		// Reads the stored name, defaulting to OFF; the result is null only when getPrefs returns
		// null, and a stored name that is not a RepeatMode constant makes valueOf throw.
		RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Order of precedence: saved preference, then the playlist, then the service, then OFF; since
	 * getSavedRepeatMode yields null only without preferences, the later fallbacks apply only in
	 * that case.
	 */
	private RepeatMode getRepeatMode() {
		// the saved preference takes precedence
		RepeatMode repeatMode = getSavedRepeatMode();

		// if we don't have a repeat mode, use the playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				// if we have no playlist, use the service
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					// the service doesn't exist. use the default.
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, using key PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as getRepeatMode, ending in SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		// the saved preference takes precedence
		ShuffleMode shuffleMode = getSavedShuffleMode();

		// if we don't have a shuffle mode, use the playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				// if we have no playlist, use the service
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					// the service doesn't exist. use the default.
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * The playlist itself is handed over through setCurrentPlaylist before the SAVE request goes
	 * out; the intent carries only the file name.
	 */
	private void savePlaylist() {
		// start the service to save the playlist
		Intent saveIntent = new Intent("com.SylaTia.Audio589550.PlaylistManager.action.SAVE",
				null, this, Audio589550_PlaylistManager.class);
		saveIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
			"Audio589550_playlist.json");

		Audio589550_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; this file holds REPEAT_MODE and PLAYLIST_MODE, while list
		// positions go to the activity's own preferences.
		return getSharedPreferences("com.SylaTia.AudioActivity", 0);
	}

	// restores the position in the list to the last viewed position
	private void restoreListPosition() {
		// Scrolls to the saved first visible row, or to the top when none has been saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// assign the scroll position to the list
			int index = settings.getInt("listIndex", 0);
			LinearLayoutManager layout = layoutManager;
			if (layout != null) {
				layout.scrollToPosition(index);
			}
		}
	}

	// saves the current position in the list
	private void saveListPosition() {
		// Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
		// player state name and current index; commit writes synchronously before returning.
		LinearLayoutManager layout = layoutManager;
		if (layout != null) {
			int index = layout.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				// default to the top item
				index = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// save the player state and the current track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds a playlist that isSamePlaylist accepts as
		// this one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean hasPhone() {
		// Without a TelephonyManager the device is assumed to have a phone.
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		// default
		return true;
	}

	private static boolean isExternalStorageMounted() {
		// Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only or removed
		// storage fails this check.
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	private boolean canWriteSettings() {
		// Below Android 6 writing system settings needs no runtime grant, so the answer is true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void startRefreshAnimation() {
		// Expands the refresh item's action view as a spinner; when the menu is not built yet,
		// startProgressWhenReady defers the start to onCreateOptionsMenu and is saved across
		// recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clearing the flag also cancels a deferred start.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// asks the PlaylistManager to expand the playlist and save it
	private void expandPlaylist() {
		// First sets, as the manager's current playlist, one built from an expander with no tracks
		// added but with the name, source, modes and owner; then sends an EXPAND request naming
		// the four track resource arrays and the playlist file, with SAVE_AFTER_EXPANDING set. The
		// spinner started here ends on the EXPANDED broadcast or an ERROR_EXPANDING status.
		Intent expandIntent = new Intent("com.SylaTia.Audio589550.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio589550_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);

		expander.name = "Audio589550/playlist_42";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio589550_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio589550_track_files);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio589550_track_titles);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio589550_track_descriptions);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio589550_track_types);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
				"Audio589550_playlist.json");
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// show the progress spinner
		startRefreshAnimation();
	}

	// hands the new playlist to the audio service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens; when the service holds no playlist
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// At both call sites playlist already refers to newPlaylist. A service playlist
				// that matches it needs no index fix; one that is a different playlist altogether
				// is kept, and the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the service's current
					// item; otherwise that item is searched in the new playlist by identity, then
					// by uri, so a track that moved from index 3 to 5 is selected at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new playlist records what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Creates the adapter on the first call, attaching the cache service if bound, and later only
	 * swaps its playlist; then restores the scroll position.
	 */
	private void refreshList() {
		// check the RecyclerView
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio589550));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		} else {
			// update the adapter with the current playlist
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// get the saved selection index of the list
		restoreListPosition();

		// if we have a pending play command, play it unless the service
		// is busy with this playlist
		if (playlist != null && audioService != null) {
			// A pending track plays only if the service is stopped, or paused on another playlist;
			// a paused or running session on this playlist is left alone, but the request is
			// cleared either way.
			if (pendingTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(pendingTrackIndex);
				} else  if ((audioService.isPaused()) && !samePlaylist) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if ((audioService.isPaused()) && !samePlaylist) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Stores the pending pair and asks the user to open the system write-settings screen for
	 * package com.SylaTia; onActivityResult with code 50 continues or drops the request.
	 */
	private void requestWriteSettingsAccess(int category, int contextId) {
		// save the pending request
		pendingPermissionRequest = category;
		pendingPermissionType = contextId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent startIntent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					startIntent.setData(Uri.parse("package:" +
						"com.SylaTia"));
					startActivityForResult(startIntent, 50);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which tells them apart by its which argument;
		// cancelListener covers a dialog cancelled without a button.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).
			setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns listening_to filled with the title, followed by the non-empty parts among artist,
	 * album and year in parentheses, and the uri for remote items; title "Song", artist "A", no
	 * album and year "1999" gives "Song (A, 1999)". An item without a title uses its uri alone,
	 * and a null item yields listening_to with an empty string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				if ((artist != null) && (artist.length() > 0)) {
					// leave artist non-null
				} else {
					artist = null;
				}
				String album = item.album;
				if ((album != null) && (album.length() > 0)) {
					// leave album non-null
				} else {
					album = null;
				}
				String year = item.year;
				if ((year != null) && (year.length() > 0)) {
					// leave year non-null
				} else {
					year = null;
				}
				if ((artist != null) || (album != null) || (year != null)) {
					title += " (";
					if (artist != null) {
						title += artist;
						if (album != null) {
							title += ", " + album;
						}
						if (year != null) {
							title += ", " + year;
						}
					} else {
						if (album != null) {
							title += album;
							if (year != null) {
								title += ", " + year;
							}
						} else {
							if (year != null) {
								title += year;
							}
						}
					}
					title += ")";
				}
				trackDescription = title;
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String path = item.uri;
				if ((path != null) && (path.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Clears the task state at once, then posts the UI work to the handler so it runs on the
	 * activity's thread whichever thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem item,
			final DownloadResult result) {
		metadataTask = null;
		pendingItem = null;
		final AudioItem tags = pendingTags;
		pendingTags = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// remove the progress dialog before showing the results
					removeDialog(3);
					String description = "";
					// A real result puts the stream's current song under the item title, separated
					// by two line separators, and builds five lines of status, listener and
					// bitrate figures; a non-zero status reads as online.
					if (result != null && result != DownloadResult.empty()) {
						String linefeed = System.getProperty("line.separator");
						// append the song title if it exists
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + linefeed +
									linefeed + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// build a string describing the Shoutcast metadata
						final String onlineText = getString(
								result.status != 0 ?
								R.string.metadata_status_online :
									R.string.metadata_status_offline);
						final String currentText = getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						final String peakText = getString(
								R.string.metadata_peak_listeners,
								result.peakListeners);
						final String maxText = getString(
								R.string.metadata_max_listeners,
								result.maxListeners);
						final String bitrateText = getString(
								R.string.metadata_bitrate,
								result.bitrate);
						description = onlineText + linefeed +
							currentText + linefeed +
							peakText + linefeed +
							maxText + linefeed +
							bitrateText;
					} else {
						// just an AudioItem title
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = description;
					// Missing tags become empty strings, which onPrepareDialog hides.
					trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
					trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// show the results
					showingTrackInfo = true;
					showDialog(2);

					// A live stream with no result is remembered in lastBadHtml, so asking again
					// for the same stream skips the lookup.
					if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
						lastBadHtml = item.uri;
					}
				}});
		}
	}

	private boolean isNewHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Turning shuffle on reorders this playlist and, unless hasSameOrder says it already matches
	 * ours, the service's playlist too; turning it off only changes the mode fields. The mode is
	 * stored under PLAYLIST_MODE, which getShuffleMode reads first, and non-empty toast text is
	 * shown.
	 */
	private void setShuffleMode(ShuffleMode newShuffleMode, String toastText) {
		// save the mode in the playlists
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			// shuffle the service's playlist unless it shares the order with ours
			if (newShuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newShuffleMode);

		// now save the shuffle mode preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			// show the mode
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE; a toast appears only for non-empty text, which the menu selections do not pass.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
		// save the mode in the service
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		// now save the repeat mode preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			// show the mode
			showToast(toastText);
		}
	}

	/**
	 * Looks the label up lazily; does nothing when the layout has no time_current view.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Reloads the seek bar on each call since onStop drops it. With the service holding this
	 * playlist the bar is enabled and, once prepared, its max becomes the duration, a missing
	 * title is filled and the progress ticker starts while playing; otherwise the controls fall
	 * back to 0:00, no_track and the play button.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean showSeekBar = audioService != null && isPlayingThisPlaylist();
			if (showSeekBar) {
				seekBar.setEnabled(true);
				boolean prepared = audioService.isPrepared();
				if (prepared) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only for a missing view or a missing or
					// no_track status, so a title set by a broadcast is kept.
					if (trackTitleView == null ||
							(statusText == null ||
							statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime = "0:00";
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					boolean started = audioService.isPlaying();
					if (started) {
						// The ticker then reposts itself every 1000 ms while playing; see
						// progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar,
												  final int progress,
												  final boolean fromUser){
						// Only user drags seek, and only on this playlist; setProgress calls from
						// the ticker and broadcasts arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// set play / pause button visibility
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// show no track information yet
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the text first so it is saved in the instance state even when the title view is
	 * missing.
	 */
	private void setTrackTitle(String nowPlaying) {
		// always store the now playing title
		statusText = nowPlaying;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlaying);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing is reported and the service holds this
		// playlist; in every other case the play button shows instead.
		boolean playing = false;
		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				playing = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with primaryColor, and SEQUENTIAL resets the shuffle drawable and
	 * tints it with secondaryColor; any other mode also gets the drawable and secondaryColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// custom shuffle on/off indicators
		final ImageButton imageButton = (ImageButton) findViewById(
			R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			default:
				imageButton.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both finally tinted
	 * primaryColor by the last setColorFilter; OFF shows the repeat icon in secondaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// custom repeat on/off indicators
		final ImageView imageView = (ImageView) findViewById(
			R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch (repeatMode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(
					this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			case OFF:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			default:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Marks the position as current, then sends a play intent with that index once the adapter
	 * returns an item there; nothing is sent without a bound service. If the connection had
	 * dropped, the same intent rebinds so onServiceConnected refreshes the UI; otherwise the UI
	 * refreshes at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				// Send the intent to play the selected track.
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the title view makes updatePlaybackUi treat the title as missing and
				// show the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					// bind to the service so the UI gets the connection callback
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Play starts at the playlist's current index, or 0 without a playlist, while pause and
		// stop go straight to the service. Prev and next go to the service when it holds this
		// playlist; otherwise they only move this playlist's selection and refresh the rows.
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// Send the intent to play the selected track.
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio589550.this, audioService.getClass());
					intent.putExtra("com.SylaTia.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio589550.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, Audio589550.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio589550.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, Audio589550.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// toggle the playlist mode
				ShuffleMode newShuffleMode;
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
				// switches to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(newShuffleMode,
						getString(R.string.audio_shuffle_is_on));
				} else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(newShuffleMode,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through repeat modes
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void resetBlinking() {
		// Stops blinking and leaves the time label visible, since the last toggle may have hidden
		// it; nothing happens before the label has been looked up.
		if (null != blinkRunner && null != currentTimeView) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
