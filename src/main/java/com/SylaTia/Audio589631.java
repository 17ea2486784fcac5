/*
 * Shows one audio playlist as a scrolling list with player controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. User actions become Intents
 * started on those services or direct calls on the bound instances, and the services answer with
 * local broadcasts that inner receivers turn into seek bar, title, button and row updates. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio589631_PlaylistManager, whose results come back as broadcasts and are read from its static
 * last playlist. Bindings and receivers are made in onStart and dropped in onStop, so audioService
 * and cacheService may be null at almost any point and nearly every method checks them. Shuffle
 * and repeat modes live in shared preferences, and the track-info feature runs through managed
 * dialog 3 (progress) and dialog 2 (result).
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list rows; refreshList passes it to the PlaylistAdapter for that.
 */
public class Audio589631 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Turns AudioService broadcasts into UI changes. Registered in onStart and unregistered in
	 * onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback of another list cannot move this screen's seek bar, title or buttons.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again here before the
					// first use after a restart.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// A title is cleared only when it is not the no_track placeholder, so the
					// placeholder stays on screen after a stop.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						// Preparing already shows the new track's text and the pause button before
						// sound starts, and resets the time to 0:00 for the new track.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// updatePlaybackUi reads duration and position from the service, sets the seek
					// bar maximum and starts the one-second progress polling.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// A pause makes the current time blink; the next Stopped, Preparing or Playing
					// broadcast calls stopBlinking.
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Rows show each track's play state, so every state change redraws the whole list.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts carry the position in the extra, so the seek bar and
					// time move without asking the service; nothing happens while the seek bar has
					// not been looked up.
					int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track placeholder. A real text that arrives
				// while the service is stopped is blanked instead, unless the screen already shows
				// the placeholder, so a stopped player never shows a stale track name.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a broadcast without the extra leaves
				// the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			// Rows show their track's download state, so every cache broadcast redraws the list. A
			// loaded cache is checked against the files on disk. An error shows its message, which
			// the service puts in ERROR_MESSAGE or, for a download, in FILE.
			String action = intent.getAction();
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				// startCacheSync cancels any sync still running before starting a new one, so only
				// the newest pass can redraw the list.
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast((errorMessage != null) ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
		}
	}

	/** Cancels a running cache sync and starts a new one over the current playlist. */
	private void startCacheSync() {
		// The old task is cancelled with interruption allowed; its onPostExecute checks
		// isCancelled, so a cancelled pass never touches the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner must be set before execute, because doInBackground reads the playlist and both
		// service references through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Applies the results of the playlist manager's load, expand and error broadcasts to this
	 * screen and, where it already plays this list, to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no list or
				// holds the same list as the old one, and only then does the service get the new
				// list below.
				boolean isPlaying_originalPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				// The current modes are read before the swap (from preferences, else from the old
				// list), so the loaded list takes the user's modes and not those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getLastPlaylist returns the list the manager left behind; when it is null the
				// broadcast changes nothing.
				Playlist p = Audio589631_PlaylistManager.getLastPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back to Audio589631_playlist.json through the
					// manager right after it is shown.
					savePlaylist();
					if (isPlaying_originalPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// If currently paused, re-start blinking.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no saved list could be used, the list is rebuilt
				// from the track resource arrays, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the LOADED case, but without saving (the expand request asks the
				// manager to save), without updatePlaybackUi and without restarting the blink.
				boolean isPlaying_originalPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio589631_PlaylistManager.getLastPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying_originalPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner stops whether or not a list came back.
				stopRefreshAnimation();
			} else if ("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.SylaTia.Audio589631.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant or valueOf throws; of
					// all errors, only ERROR_EXPANDING changes the screen, by stopping the
					// spinner.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo, and the share actions use it to
	 * look up the app name.
	 */
	int themeIndex = -1;
	/**
	 * The sound type (one of the three REQUEST_STORAGE_PERMISSION codes) waiting for a permission,
	 * or -1 when nothing is pending; kept in the saved state so a request survives recreation.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List row whose track is to become the sound once the permission arrives, or -1; saved under
	 * the key PendingRingtoneType.
	 */
	private int pendingPosition = -1;
	/**
	 * These three values are used both as the soundType argument of setSoundWithPermission and as
	 * the permission request codes checked in onRequestPermissionsResult.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult only reacts to this
	 * value, so it must stay different from 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Builds the share text for a track. With a title it makes "title (artist, album, year)"
	 * holding only the parts that are present, then adds the uri for remote items; without a title
	 * it uses the uri. Example: title "Song", artist "A", no album, year "2001" gives "Song (A,
	 * 2001)". The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses appear only when at least one of artist, album or year is
				// present, and ", " goes only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A remote item also shows where it plays from: its uri is added after one space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				// Without a title the uri is used alone; a null or empty uri leaves the text empty
				// before it is wrapped.
				String source = item.uri;
				if ((source != null) && (source.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Set when playerConnection connects and set to null in onDestroy; stays null if the binder
	 * yields no service.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; bindingInProgress covers
	 * the gap between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The menu flags are all true here; onCreateItemContextMenu reads them to add entries and
	 * onContextItemSelected reads them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen. Loads and expansions replace it, and onServiceConnected may
	 * replace it with the service's own instance of the same list so both share one current index.
	 */
	private Playlist playlist;
	private AdController cacheCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time view between visible and invisible; the controller is
	 * started on pause and stopped through stopBlinking, which leaves the view visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Make current track time blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looks the view up on first use and caches it; when the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so the loop ends on its own after a pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colours until applyToolbarColors sets both from the toolbar theme or swatch.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu sees it and starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingInstance;
	/**
	 * True when the track resources must be expanded and saved by the playlist manager rather than
	 * built directly in onCreate; restored from the saved state.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh entry in the options menu; when false the entry is removed.
	 */
	private boolean refreshNeeded;
	private boolean bindingInProgress = false;
	private int toolbarColor;
	private static boolean firstRun = true;
	private boolean cacheBound;
	private boolean cacheBindingInProgress;
	private AudioCacheService cacheService;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and compared with the no_track
	 * placeholder to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * These fields hold what dialog 2 shows; onSaveInstanceState writes them so onPrepareDialog
	 * can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Running track-info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Tags handed over by TrackInfoProgressUpdater; showTrackInfo reads them once and clears the
	 * field.
	 */
	private AudioItem trackInfoTags;
	/**
	 * Uri of the last live stream whose metadata came back without a song title; written in the
	 * metadata listener and read in isNewHtml, so a repeat request for that stream skips the
	 * fetch.
	 */
	volatile String lastBadHtml;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The activity's list and the service's list can be separate objects, so the mode is set on
	 * each; the result goes to preferences under PLAYLIST_MODE and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only SHUFFLE reorders here; switching to SEQUENTIAL just sets the mode field on
				// the list.
				playlist.shuffle();
			}
		}
		Playlist service = ((audioService != null) ? audioService.getPlaylist() : null);
		if (service != null) {
			service.shuffleMode = mode;
			// Reshuffle the service's list unless it already has the same ordering as ours.
			boolean of_same_list;
			// The service's list is reshuffled only if its order differs from this screen's list,
			// so when both already agree on a shuffled order they stay in step.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					of_same_list = service.hasSameOrder(playlist);
				} else {
					of_same_list = false;
				}
				if (!of_same_list) {
					service.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The enum name is stored so loadSavedShuffleMode can turn it back with valueOf;
				// commit writes the file before returning.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The icon is tinted with the accent colour for SHUFFLE and with the dim colour for every
	 * other mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in the accent colour,
	 * OFF and any other mode in the dim colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on this screen's list, then the indicator and the
	 * REPEAT_MODE preference, and shows the toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds the event name from the activity type; the result is "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Startup order: inflate the controls and wire the buttons, set up the list, restore saved
		// state, read the launch intent, then build or load the playlist and finally colour the
		// controls.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589631_activity_title);
		// With NO_ID as inflated id the inflated root keeps the id from its own layout; if
		// inflation yields no view the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View theInflatedView = stub.inflate();
			if (theInflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
		// their visibility on every state change.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list size does not depend on its rows' content, which lets the RecyclerView skip
		// some layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppInfo.getThemeId(this);
		}
		// Restores what onSaveInstanceState wrote; the keys on both sides must match, including
		// LastBad7Html and PendingRingtoneType.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored title is put back on screen at once instead of waiting for the
				// service to connect.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPosition = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch, not on recreation; -1 means none,
		// and it is played and cleared when the service connects or the list refreshes.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;
		// While the manager is already loading, its broadcasts will deliver the list, so nothing
		// is started here.
		if (!Audio589631_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589631_track_types, R.array.Audio589631_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The saved list may be at most 0 ms old while a track-info dialog is showing or
				// pending, and at most 86400000 ms (24 hours) otherwise.
				long gettingTrackInfo = (showingTrackInfo || (trackInfoItem != null)) ? 0L : 86400000L;
				loadPlaylist(gettingTrackInfo);
			} else {
				// A list that needs no expanding is built right here from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio589631/playlist_9";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio589631_track_files, R.array.Audio589631_track_titles,
						R.array.Audio589631_track_descriptions, R.array.Audio589631_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			// During a running load, only a fresh start works out expandability again; a recreated
			// activity keeps the restored values.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589631_track_types, R.array.Audio589631_track_files);
			}
			// If the manager is expanding, the spinner is requested; it starts once the options
			// menu exists.
			if (Audio589631_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch colour is known yet, so the colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// -1 means the swatch gave no background colour; otherwise the controls bar gets it as
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	private void applyToolbarColors(int bodyTextColor) {
		// The accent colour is the given text colour, or the toolbar theme's primary colour when
		// -1 is passed; with -1 and no toolbar theme the accent keeps its previous value.
		if (bodyTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = bodyTextColor;
			}
		} else {
			accentColor = bodyTextColor;
		}
		// The dim colour falls back to the accent when there is no toolbar theme; the buttons,
		// title and times get the accent, the shuffle and repeat indicators the dim colour.
		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track-info item is saved only while a fetch is pending, so a recreated activity
		// knows one was under way.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while dialog 2 is up; otherwise the key is left out and
		// onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingPosition);
	}

	private static boolean isExternalStorageMounted() {
		// True only for readable and writable storage; a read-only mount gives a different state
		// and counts as not mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission is granted at install, so there is
		// nothing to check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// having none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument; a
		// back-press or outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void setSoundWithPermission(int soundType, int position) {
		// The type and row are stored first, so they are still there when the permission result
		// comes back after a dialog or a recreation.
		pendingRequestCode = soundType;
		pendingPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (soundType) {
			case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
				setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
				setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
				setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending request is cleared once the sound has been set directly.
			pendingRequestCode = -1;
			pendingPosition = -1;
		} else {
			// If the user denied the permission before, a confirm dialog explains the need; OK
			// asks for the permission, cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals soundType here and becomes the request
							// code that onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Audio589631.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps each request code to its ringtone type and uses the row stored in pendingPosition;
		// an empty result array means the request was cancelled.
		switch (requestCode) {
		case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_STORAGE_PERMISSION_FOR_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, including for codes handled by
		// super.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private String getSoundTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		int labelResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	/**
	 * ringtoneType = one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 * TYPE_ALARM
	 */
	private void setSoundFromItem(int position, int ringtoneType) {
		// Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a
		// phone for ringtones; each failure shows its own toast. On success SetRingtoneService
		// gets the item, the list folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, so only a real row starts playback.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the row position and the group id carries the action. Groups 1
		// to 4, 6, 11 to 13 and 19 are the ones onCreateItemContextMenu adds. An id of -1 goes straight to super.
		if (item.getItemId() != -1) {
			// The item id carries the row position, the group id the action.
			int position = item.getItemId();
			boolean handled;
			switch (item.getGroupId()) {
			case 11:
				handled = true;
				// Download and play
				if (playlist != null) {
					// Download and play: the row needs a cacheable, non-live item.
					AudioItem aItem = playlist.getItem(position);
					if ((aItem != null) && aItem.isCacheable() && (!aItem.type.isLiveStream())) {
						// Each PendingIntent gets a new request code from IdGenerator so it is not
						// matched with an earlier PendingIntent of an equal Intent.
						int requestCode = IdGenerator.next();
						Playlist curPlaylist = playlist;
						String title = aItem.title;
						// The play request for AudioService carries the row, player type, playlist
						// id, manager prefix and optional title, and is wrapped in a PendingIntent
						// that goes with the download as its autoplay intent.
						Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null) {
							playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", curPlaylist.id);
						}
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589631_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.SylaTia.extra.TITLE", title);
						}
						// A PendingIntent that loads Audio589631_playlist.json through the manager
						// is put into the play intent as well.
						Intent loadIntent = Audio589631_PlaylistManager.createLoadIntent(this, "Audio589631_playlist.json");
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download goes to AudioCacheService as a started Intent.
							if (cacheService != null) {
								cacheService.download(aItem.uri, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.SylaTia.extra.FROM_URI", aItem.uri);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 16:
				// Pause
				handled = true;
				// Pause and stop act only when this row is the service's current track of this
				// same list; any other row does nothing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				handled = true;
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Rewind to the start of the track
				handled = true;
				// Rewind: on the current track the player seeks to 0 and the cached position is
				// reset; on any other row only the cached position is reset, which needs the bound
				// cache service.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						changed = true;
					}
					// Rows show a track's stored position, so the list is redrawn after either
					// reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				handled = true;
				// Delete
				if (playlist != null) {
					// Delete the downloaded copy, directly through the bound service or through a
					// started DELETE Intent.
					AudioItem aItem = playlist.getItem(position);
					if (aItem != null) {
						Intent intent;
						if (cacheService == null) {
							intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", aItem.uri);
							startService(intent);
						} else {
							cacheService.delete(aItem.uri);
						}
					}
				}
				break;
			case 13:
				handled = true;
				// Stop download
				if ((playlist != null) && (cacheService != null)) {
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					AudioItem aItem = playlist.getItem(position);
					if (aItem != null) {
						cacheService.cancelDownload(aItem.uri);
					}
				}
				break;
			case 12:
				handled = true;
				// download
				if (playlist != null) {
					// Plain download without autoplay, under the same cacheable and non-live rule
					// as the menu that offered it.
					AudioItem aItem = playlist.getItem(position);
					if ((aItem != null) && aItem.isCacheable() && (!aItem.type.isLiveStream())) {
						Intent intent;
						if (cacheService == null) {
							intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", aItem.uri);
							intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(aItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15: // play
				handled = true;
				// Groups 14 and 15 both start the row's track.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 1: // ringtone
				// When WRITE_SETTINGS is not granted, the settings screen comes first and
				// onActivityResult resumes with the storage permission step.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
					}
				}
				handled = true;
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					} else {
						requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					}
				}
				handled = true;
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
					} else {
						requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
					}
				}
				handled = true;
				break;
			case 4: // share
				if (shareMenuEnabled) {
					String shareText = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text describes the selected row's track, not what is
							// playing; the app name is the fallback for empty text.
							shareText = describeNowPlaying(audioItem);
							if (shareText.length() == 0) {
								String appName = AppInfo.getAppName(this, themeIndex);
								shareText = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6: // track info
				handled = true;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// The item is stored for onPrepareDialog, which starts the fetch when
						// dialog 3, the progress dialog, is shown.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
			// Recognised groups return true even when nothing was done, so the selection is
			// consumed.
			return handled;
		}
		return super.onContextItemSelected(item);
	}

	private void requestWriteSettings(int permissionRequestCode, int position) {
		// The type and row are stored before the dialog, because the result returns through
		// onActivityResult, possibly after a recreation.
		pendingRequestCode = permissionRequestCode;
		pendingPosition = position;
		// have the user explicitly acknowledge that a permission will be
		// requested
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SylaTia"));
					// The system page for this package's write-settings permission returns with
					// request code 50, which onActivityResult checks.
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is read from canWriteSettings rather than from resultCode; on success the
		// storage permission step runs with the stored type and row.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the shown one instead of queueing behind
		// it; null or empty messages are ignored.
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

	private void playTrack(int index) {
		// The index is set on this screen's list first; the service is told only if the adapter
		// has a row at that index and the service exists.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			// The service gets this list and the index, with the retry count reset and auto-resume
			// off, before the play Intent is started.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
			startService(intent);
			// Force the track title view to be looked up again for the new track.
			trackTitleView = null;
			// If not yet bound, the play Intent is also used to bind; the UI update then happens
			// in onServiceConnected.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public void onClick(View view) {
		// Each control is matched by view id; a click without a service does nothing for play,
		// pause and stop.
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays this list's current index, or 0 when there is no list.
				intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service plays this list it moves to the previous track; otherwise only the
			// list's cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same as previous: the service advances when it plays this list, else only the cursor
			// moves, as a manual advance.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; repeat cycles OFF, then ONE_TRACK, then
			// ALL_TRACKS, then OFF, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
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

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is on and the service holds this list; exactly
		// one of the two buttons is visible.
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up; otherwise it stops blinking
		// and makes sure the view is left visible.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Preferences win. loadSavedShuffleMode returns non-null whenever preferences exist
		// (defaulting to SEQUENTIAL), so the list, service and SEQUENTIAL fallbacks apply only
		// when no preferences object is returned.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: stored preference (defaulting to OFF), then this list,
		// then the service, then OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getPlayerPreferences() {
		// Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; written by
		// setShuffleMode and setRepeatMode.
		return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// The stored string must be a ShuffleMode constant name, or valueOf throws.
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// The stored string must be a RepeatMode constant name, or valueOf throws.
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	private void updatePlaybackUi() {
		// Brings all controls in line with the service. When it holds this list, the controls
		// follow it; otherwise they are reset to 0:00, the placeholder title and a disabled seek
		// bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is known or the
					// placeholder shows, so an error or status text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00; for example, 65000 ms shown through
					// TimeFormatter would read as a minute and five seconds.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 also shows 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the progress polling; progressUpdater keeps reposting itself for
						// as long as the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags move playback, and only
				// while the service still holds this list; the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && (audioService != null)) {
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service is bound and holds the same list as this screen, whether or not it
		// is currently playing.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if no view is found, so the saved state still carries the
		// last title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Hands a freshly loaded playlist to the service, keeping the track it is currently on. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no list, the new one is simply handed over. If it has a list that
		// differs from this screen's current list, it must be the same playlist as the new one, or
		// nothing changes.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						// A service playing a different playlist keeps its own list; the early
						// return also skips setPlaylist below.
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is kept when it still points at the playing item;
					// otherwise the playing item is looked up in the new list, first as an item
					// and then by uri. Example: playing item at 3 now sits at 5, so the new list's
					// index becomes 5.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private boolean isCachedFilePresent(String filename) {
		// False when the cache service is unbound or the name is null or empty; otherwise the file
		// is looked for in the cache directory.
		return (cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getDirectory(), filename).exists();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service is read through the binder's serviceReference. The later null checks
			// cover the case where it yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Once bound, the controls are brought in line and a paused player of this list
			// restarts the blink.
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				// A service with no list or an empty one gets this screen's list.
				if ((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// For the same playlist, this screen adopts the service's instance, so both
					// share the current index and state; a different non-empty list is left alone.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// A pending auto-play track from the launch intent is played once and cleared, and
				// it takes precedence over playing the first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Row from the launch intent to play once, or -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstOnConnect;
	/**
	 * Screen rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	public void onStart() {
		// Binds both services unless bound or already binding, then registers each receiver only
		// if it is null; onStop unregisters and nulls them, so repeated starts never register
		// twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindingInProgress)) {
			// Bind to AudioService.
			bindingInProgress = true;
			// The bind Intent carries the START action and player type 0.
			Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindingInProgress) {
			cacheBindingInProgress = true;
			// Binding the cache service leads to cacheConnection, which loads the cache files and
			// starts a cache sync.
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			filter.addAction("com.SylaTia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SylaTia.Audio589631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SylaTia.Audio589631.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		// Update the displayed UI.
		updatePlaybackUi();
	}

	private void savePlaylist() {
		// Serialize the playlist in the background via the playlist manager service.
		Intent intent = new Intent("com.SylaTia.Audio589631.PlaylistManager.action.SAVE", null, this, Audio589631_PlaylistManager.class);
		// Only the file name travels in the Intent; the list itself goes to the manager through
		// setLastPlaylist just before the service starts.
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589631_playlist.json");
		Audio589631_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be recreated for a configuration change, and reset in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's last status decides: EXPANDED expands the resources
		// again, SAVED loads the saved file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio589631_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long gettingTrackInfo = 86400000L;
				loadPlaylist(gettingTrackInfo);
			}
		}
	}

	@Override
	public void onStop() {
		// Teardown order: save the list unless a save is running, cancel the cache sync, unbind
		// both services, unregister all receivers, drop cached views and stop the spinner.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio589631_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still in progress is unbound too, because bindService has already been called.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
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
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the flag makes onCreateOptionsMenu start the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even when there is no menu item, so a spinner that was asked for
		// earlier is not started later.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// Ask the playlist manager to expand the track resources into a full playlist and save it.
		Intent intent = new Intent("com.SylaTia.Audio589631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589631_PlaylistManager.class);
		// The manager's last playlist is seeded with name, source, modes and owner class, and no
		// tracks are added here; the track resource ids travel as extras for the manager to
		// expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio589631/playlist_9";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio589631_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589631_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589631_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589631_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589631_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589631_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED case in the
		// receiver does not save.
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to load the saved playlist; a saved list older
	 * than the given age is not used.
	 */
	private void loadPlaylist(long getListUpdateFrequencyMillis) {
		// The age limit travels in milliseconds; 0 and 86400000 (24 hours) are the values passed
		// in this class.
		Intent intent = new Intent("com.SylaTia.Audio589631.PlaylistManager.action.LOAD", null, this, Audio589631_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589631_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", getListUpdateFrequencyMillis);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Shuffle options leave handled false and so also go to super; repeat options count as
		// handled only when there is a list.
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			handled = true;
			// Go to current track always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
			break;
		case R.id.stop: {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			handled = true;
			String shareText = "";
			Intent intent = null;
			// With a prepared service the share text is its now-playing text plus the uri of a
			// remote item; otherwise this list's current item is described; the app name is the
			// last fallback.
			if ((audioService != null) && audioService.isPrepared()) {
				String track = audioService.getNowPlayingText();
				// The placeholder text is not shared as a track name.
				if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				String appName = AppInfo.getAppName(this, themeIndex);
				shareText = getString(R.string.listening_to, appName);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
			break;
		case R.id.refresh:
			handled = true;
			// Refresh saves the scroll position and play state first, then expands the resources
			// again.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True while dialog 2 is meant to show; OK and cancel clear it, and it is saved and restored.
	 */
	boolean showingTrackInfo;

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clears the task and pending item and takes the tags exactly once, then posts the dialog
		// work to the handler made on the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		final AudioItem tags = trackInfoTags;
		trackInfoTags = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status;
					// With no result or an empty one, only the item title shows and the status
					// section hides; otherwise the song title is added below the item title after
					// two line breaks, and the status lists online state, listeners, peak, maximum
					// and bitrate.
					if ((result == null) || (result == DownloadResult.empty())) {
						trackInfoTitle = item.title;
						status = "";
					} else {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + sep + sep + result.getSongTitle()) : item.title;
						status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) //
								+ sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep //
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + sep //
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + sep //
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = status;
					// Artist, album and year come from the file tags, if any; empty values make
					// their sections hide.
					trackInfoArtist = ((tags != null) && (tags.artist != null)) ? tags.artist : "";
					// Missing album or year tags become empty strings, which make their sections
					// hide in onPrepareDialog.
					trackInfoAlbum = ((tags != null) && (tags.album != null)) ? tags.album : "";
					trackInfoYear = ((tags != null) && (tags.year != null)) ? tags.year : "";
					trackInfoDescription = item.description;
					// A new info dialog always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when no row is fully visible; the list's
			// play state and current index are saved too.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				// no item is completely visible
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by saveListState, or the top when none was saved.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void refreshList() {
		// Creates the adapter once, with this activity as listener and the cache service if bound;
		// later calls only hand the adapter the new list.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589631));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			// Auto-play only when the service is stopped, or paused on a different list.
			if (autoPlayTrack >= 0) {
				// The auto-play row is cleared whether or not it was played.
				boolean list_of_service_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !list_of_service_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean list_of_service_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !list_of_service_playlist)) {
					playTrack(0);
				}
			}
			// playFirstOnConnect is cleared here, so it acts at most once.
			playFirstOnConnect = false;
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as group id and the row as item id, which
		// onContextItemSelected reads back; invalid rows get no menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem aItem = playlist.getItem(position);
			if (aItem != null) {
				menu.setHeaderTitle(aItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with phone service.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// A remote file can be downloaded (and played), its running download stopped and its
			// downloaded copy deleted.
			if ((aItem != null) && aItem.isCacheable() && (!aItem.type.isLiveStream())) {
				// Without a bound cache service every item counts as NONE, which offers both
				// download entries.
				CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(aItem.uri).state : CacheItem.CacheState.NONE;
				// A queued or running download offers cancel, a downloaded copy offers delete, and
				// anything else offers download with or without play.
				if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if ((cacheService != null) && cacheService.isDownloaded(aItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * For dialog 2 each section's heading, line and text are shown when its value is non-empty and
	 * hidden otherwise. For dialog 3 the fetch for the stored item is started.
	 */
	@Override
	// onPrepareDialog may be called many times for the same dialog
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView tv;
				View view;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title string.
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				view = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling straight away could find no content height to scroll in.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start a background task that loads the track info, then shows it.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams get a metadata fetch unless their uri is the last one that gave no
				// song title; that one shows the dialog with an empty result at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.Listener cb = new MetadataProgressUpdater(item);
						MetadataTask task = new MetadataTask(cb);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					trackInfoItem = item;
					StreamInfoTask.Listener cb = new TrackInfoProgressUpdater(item);
					// Assets are opened under the playlist folder when there is one; folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						// asset
						AssetInfoTask task = new AssetInfoTask(cb);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String d = (playlist != null) ? playlist.folder : null;
							if ((d == null) || ("".equals(d))) {
								uri = item.uri;
							} else {
								uri = d + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException io) {
							io.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = getString(R.string.metadata_status_offline);
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										showingTrackInfo = true;
										showDialog(2);
										isNewHtml(item.uri);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(cb);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a stored item there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog;
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
			// read it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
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

	private boolean isNewHtml(String html) {
		// True when the uri is non-null and differs from the last uri that gave no song title.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Listener for live-stream metadata: an empty result or one without a song title marks the uri
	 * so the next request skips the fetch; a good result clears the mark.
	 */
	private class MetadataProgressUpdater implements StreamInfoTask.Listener {
		private AudioItem item;

		MetadataProgressUpdater(AudioItem i) {
			item = i;
		}

		@Override
		public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
			boolean gotBadHtml = ((result == DownloadResult.empty()) || (result.getSongTitle().length() == 0));
			if (gotBadHtml) {
				lastBadHtml = item.uri;
			} else {
				lastBadHtml = null;
			}
			showTrackInfo(item, result);
		}
	}

	/**
	 * Listener for files and assets: stores the tags first, because showTrackInfo reads them from
	 * the field.
	 */
	private class TrackInfoProgressUpdater implements StreamInfoTask.Listener {
		private AudioItem item;

		TrackInfoProgressUpdater(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
			trackInfoTags = tags;
			showTrackInfo(item, result);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is pinned to the toolbar with its icon; when disabled it is removed.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is captured so the spinner can be started on it, and a spinner asked
		// for before the menu existed starts now.
		if (refreshNeeded) {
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

	/** Update shuffle and repeat mode menu items. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio items matching the current shuffle and repeat modes
		// are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				shuffleItem = subMenu.findItem(((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running info task, stops the blink and drops the service reference before
		// the activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinkController.stop();
		audioService = null;
		super.onDestroy();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceReference. Two cache files are loaded and
			// opened, the adapter gets the service, and a sync runs against the files on disk.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio589631_cache.dat");
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache service reference is dropped when the connection is lost.
			cacheBound = false;
			cacheService = null;
			cacheCallback = null;
		}
	};

	@Override
	public void onPause() {
		// The scroll position is saved every time the screen leaves the foreground.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/** Brings the cache states of the playlist's items in line with the files on disk and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the background pass reads; set by startCacheSync
		 * before execute.
		 */
		Audio589631 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread and returns whether any cache entry changed.
			Playlist list = owner.playlist;
			boolean modified = false;
			if ((list != null) && (owner.cacheService != null)) {
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();
				if (owner.audioService != null) {
					boolean of_same_list = list.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another list, each row is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem playingItem = (of_same_list) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = list.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < n) && (!isCancelled()); i++) {
						AudioItem aItem = list.getItem(i);
						if (aItem != null) {
							String fromURI = aItem.uri;
							boolean matchPlayingItem = aItem.isSameAs(playingItem);
							if (owner.cacheService.contains(fromURI)) {
								CacheItem cItem = owner.cacheService.getItem(fromURI);
								// A downloaded flag stays only while storage is readable and
								// the cached file exists. Otherwise it is cleared. An item in
								// state DOWNLOADED without the flag gets the flag back if the file
								// is found, and is reset to NONE if not.
								if (cItem.downloaded) {
									// A downloaded flag is kept only while storage is readable and
									// the cached file exists.
									if (!(storageReadable && owner.isCachedFilePresent(cItem.fileName))) {
										owner.cacheService.setDownloaded(fromURI, false);
										modified = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && owner.isCachedFilePresent(cItem.fileName)) {
										owner.cacheService.setDownloaded(fromURI, true);
									} else {
										owner.cacheService.setState(fromURI, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cItem.state;
								// Queued items start downloading only on writable storage.
								// Rows marked PLAYING or STREAMING that are not the service's
								// current item of this list become STOPPED.
								if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
									// A queued item is sent to download only if it is cacheable
									// and not a live stream.
									if (aItem.isCacheable() && (!aItem.type.isLiveStream())) {
										owner.cacheService.download(aItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!of_same_list) || (!matchPlayingItem))) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this list becomes STOPPED.
									owner.cacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current item of this list is then set to STREAMING,
							// PLAYING or PAUSED, overriding the step above; a stopped service
							// leaves it unchanged.
							if (of_same_list && matchPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setState(fromURI, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(fromURI, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked; play states
					// stay as they are.
					int n = list.size();
					for (int i = 0; (i < n) && (!isCancelled()); i++) {
						AudioItem aItem = list.getItem(i);
						if (aItem != null) {
							String fromURI = aItem.uri;
							if (owner.cacheService.contains(fromURI)) {
								CacheItem cItem = owner.cacheService.getItem(fromURI);
								if (cItem.downloaded) {
									if (!(storageReadable && owner.isCachedFilePresent(cItem.fileName))) {
										owner.cacheService.setDownloaded(fromURI, false);
										modified = true;
									}
								} else {
									if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable && owner.isCachedFilePresent(cItem.fileName)) {
											owner.cacheService.setDownloaded(fromURI, true);
										} else {
											owner.cacheService.setState(fromURI, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// The flag is returned as a Boolean so onPostExecute redraws only when something
			// changed.
			return modified;
		}

		@Override
		protected void onPostExecute(Object modified) {
			// A cancelled pass never redraws, even if it changed entries before stopping.
			if ((!isCancelled()) && ((Boolean) modified).booleanValue()) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter a = owner.recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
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
		return getString(R.string.Audio589631_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The audio_main layout supplies the recycler, the controls stub and the ad layout that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
