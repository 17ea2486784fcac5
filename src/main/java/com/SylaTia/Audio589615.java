/*
 * Shows a list of audio tracks and drives playback by binding to AudioService, sending it action
 * intents, and mirroring its state in a seek bar, time labels, play and pause buttons and shuffle
 * and repeat icons. The playlist is either built at once from resource arrays in onCreate or, when
 * it is expandable, obtained from the Audio589615_PlaylistManager service, whose broadcasts hand
 * back its shared current playlist. A second bound service, AudioCacheService, keeps records of
 * downloaded copies, and CacheSyncTask checks those records against storage and playback state in
 * the background. Context menu items set ringtones through SetRingtoneService after settings and
 * storage permission steps, share, show a track info dialog filled by background tasks, and manage
 * downloads. Services are bound and local receivers registered in onStart, and all of them are
 * released again in onStop.
 */
package com.SylaTia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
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

@SuppressWarnings("all")

public class Audio589615 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the shared preferences file holding the shuffle and repeat mode names; it is
	 * separate from the activity-private preferences that saveListPosition writes.
	 */
	private static final String PREFS_NAME = "com.SylaTia.AudioActivity";
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;


	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The four receivers are created and registered in onStart only while null, and unregistered
	 * and set back to null in onStop, so each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private PlayerType streamType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private Audio589615.CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	private MenuItem refreshMenuItem;

	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when both are the same playlist, after which both sides share one object and its current
	 * index.
	 */
	private Playlist playlist;

	/**
	 * True when the track resource arrays call for expansion by the playlist manager rather than a
	 * direct build; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, track 0 is played once the service connects or the list is
	 * refreshed, and it is cleared after use.
	 */
	private boolean playOnLoad;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested stops a second bindService while a connection is still pending, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean needRefreshAction;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blink tick; its value decides whether the tick shows or hides the current
	 * time view.
	 */
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on first creation; -1 means none, and whichever
	 * of onServiceConnected or refreshList uses it first resets it to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These request codes also serve as the values of pendingPermissionRequest and as the keys
	 * that map to RingtoneManager types in saveSoundWithPermission and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills or starts
	 * it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * File the playlist manager loads and saves; the expanded name below is given to every
	 * playlist built by PlaylistExpander here.
	 */
	private static final String PLAYLIST_FILENAME = "Audio589615_playlist.json";
	private static final String EXPANDED_PLAYLIST_FILENAME = "Audio589615/playlist_20";
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getThemeId; it is passed to AppInfo.getAppName
	 * when share text would otherwise be empty.
	 */
	int fallbackTitleId = -1;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PENDING_REQUEST_CODE = "PendingRequestCode";
	private static final String STATE_PENDING_RINGTONE_TYPE = "PendingRingtoneType";

	/**
	 * Preference keys whose values are enum constant names, written with name() and read with
	 * valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";


	/**
	 * Request code waiting for a permission answer; -1 means none, and every outcome path resets
	 * it.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist index of the track waiting for permission, which is later passed to
	 * setRingtone as its index; -1 means none.
	 */
	private int pendingSoundType = -1;
	/**
	 * True while the track info dialog is open; OK and cancel set it false so a recreated activity
	 * does not reopen it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; if it is still set when state is saved, onCreate sees it
	 * and the fetch is redone.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelling the progress dialog or onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup came back empty; isNewHtml compares
	 * against it so the same stream is not queried again. Volatile because task callbacks set the
	 * neighbouring fields off the main thread.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the current one
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyColors, called from onCreate and onToolbarSwatchReady,
	 * before the icons are tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private static boolean sEnabledByDefault = true;
	/**
	 * Created with the activity on its thread, so task callbacks post dialog and toast work
	 * through it back to that thread.
	 */
	private final Handler handler = new Handler();

	private static final String AUDIO_SERVICE_ACTION_PREFIX = "com.SylaTia.audio.action";
	private static final String AUDIO_SERVICE_START_ACTION = AUDIO_SERVICE_ACTION_PREFIX + ".START";
	private static final String EXTRA_PLAYER_TYPE = "com.SylaTia.extra.PLAYER_TYPE";

	/**
	 * Last text written to the track title, saved across recreation and compared against the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Binding flags for the cache service, used the same way as serviceBound and bindRequested.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AdController adController;

	/**
	 * File handed to loadCache when the cache service connects, before the per-activity cache file
	 * is opened.
	 */
	private static final String PODCAST_FILENAME = "audio_cache.dat";

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service object; everything below checks
			// audioService for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The playback UI is refreshed before any playlist handling so controls reflect the
			// service even when this activity has no playlist yet.
			refreshPlaybackUi();
			// A track of this playlist left paused resumes the blinking time display.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkAnimator != null) {
					blinkAnimator.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist activePlaylist = audioService.getPlaylist();

					// If the service already holds a non-empty playlist and it is this one, the
					// activity adopts the service's instance; if it holds a different one, it is
					// left alone so that playback continues; only an empty or missing playlist is
					// replaced by ours.
					if (activePlaylist != null && activePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(activePlaylist)) {
							playlist = activePlaylist;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(activePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}
					// A requested start track wins over playOnLoad; both are cleared so a later
					// reconnect does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playOnLoad = false;
					} else if (playOnLoad) {
						playTrack(0);
						playOnLoad = false;
					}
				}
			}
			// Icons follow the saved modes, which getShuffleMode and getRepeatMode read before any
			// playlist or service value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference is dropped in onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The shared cache file is loaded first, then this activity's own cache file is
			// opened, and only then is the adapter given the service and a sync started over the
			// current playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(PODCAST_FILENAME);
			audioCacheService.openCache("Audio589615_cache.dat");
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
			// The ad controller is dropped together with the cache service.
			adController = null;
		}
	};

	// Toggles the visibility of the current time view while playback is paused
	private BlinkController blinkAnimator = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily, so ticks before the first lookup do nothing.
			// Trace: blinkVisible false hides the view and sets it true, so the next tick shows it
			// again.
			if (currentTimeView != null) {

				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once, then reschedules itself after 1000 ms only while
	 * the service is playing, so pausing or stopping ends the chain. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the chain to it; after onStop sets
						// seekBar to null the next run stops at the null check.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Stores the request and track index first, because the rationale dialog and the system
	 * permission answer arrive later and read them back. With storage permission granted it calls
	 * setRingtone at once and clears them; otherwise it requests permission, showing the
	 * explanation dialog first when the system asks for one.
	 */
	private void saveSoundWithPermission(int requestCode, int soundType) {
		this.pendingPermissionRequest = requestCode;
		this.pendingSoundType = soundType;
		final int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is reused, so
										// onRequestPermissionsResult can map it to the right sound
										// type.
										ActivityCompat.requestPermissions(Audio589615.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingSoundType = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingSoundType = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingSoundType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps the request code to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM; the value stored as soundType is passed as the
			// track index.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setRingtone(soundType, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtone(soundType, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setRingtone(soundType, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingSoundType = -1;
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Share and refresh are removed when disabled; the refresh item is kept in refreshMenuItem
		// so the spinner can expand its action view.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the parent class's three-argument variant to finish the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		final int itemId = menuItem.getItemId();
		// result stays false for ids not handled here, for the shuffle items and for the repeat
		// items when there is no playlist, so those also reach the superclass.
		boolean result = false;
		Playlist.RepeatMode selectedRepeatMode = null;
		Playlist.ShuffleMode selectedPlaylistMode = null;


		switch (itemId) {


			case R.id.share:
				// Share text: with a prepared service, listening_to wraps the now-playing text
				// unless it equals no_track, and a remote item's uri is appended after a space;
				// otherwise the playlist's current item is described; an empty result falls back
				// to the app name. Example: title "Song" on a remote uri gives
				// listening_to("Song") followed by " " and that uri.
				String description = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioItem.uri;
						}
					}
				} else if (playlist != null) {
					final int index = playlist.getCurrentIndex();
					if (index != -1) {
						final AudioItem selectedItem = playlist.getCurrentItem();
						description = getItemDescription(selectedItem);
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through an intent to the service's own stop action rather than
					// a direct call.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.refresh:
				// Refresh saves the scroll position and asks the playlist manager to rebuild the
				// playlist; the spinner runs until its broadcast arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
				// This item only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;


			case R.id.repeat_mode_all:
				if (playlist != null) {
					selectedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(selectedRepeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					selectedRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(selectedRepeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					selectedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(selectedRepeatMode, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle choices take effect but leave result false, so the superclass also
				// receives the event.
				selectedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(selectedPlaylistMode, null);
				break;
			case R.id.shuffle_mode_on:
				selectedPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(selectedPlaylistMode, null);
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
	 * remote items, and uses the bare uri when there is no title; the result is wrapped in
	 * listening_to. Example: title "Song", album "A", year "1999", no artist gives "Song (A,
	 * 1999)"; artist only gives "Song (Artist)".
	 */
	private String getItemDescription(final AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			final String streamTitle = audioItem.title;
			if (streamTitle != null && streamTitle.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					title = streamTitle + " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {title += (", " + artist);}
						if (haveYear) {title += (", " + year);}

					} else if (haveArtist) {
						title += artist;
						if (haveYear) {title += (", " + year);}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				} else {
					title = streamTitle;
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the icon, stores the
	 * mode name with a synchronous commit, and shows the toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode selectedRepeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(selectedRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = selectedRepeatMode;
		}
		updateRepeatIcon(selectedRepeatMode);
		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, selectedRepeatMode.name());

				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	/**
	 * ALL_TRACKS and ONE_TRACK tint the icon with the primary color to show it is active,
	 * ONE_TRACK with the repeat-one drawable; OFF and any other value use the secondary color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode selectedRepeatMode) {
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (selectedRepeatMode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor , PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the activity's playlist when SHUFFLE is chosen. The service's playlist is shuffled
	 * again only when hasSameOrder says its order differs from the activity's playlist. The mode
	 * name is then committed to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode selectedPlaylistMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = selectedPlaylistMode;
			if (selectedPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = selectedPlaylistMode;
			if (selectedPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(selectedPlaylistMode);
		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, selectedPlaylistMode.name());

				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The SHUFFLE case keeps the current drawable and only tints it with the primary color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode selectedPlaylistMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (selectedPlaylistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
	 */
	private String getSoundTypeName(final int type) {
		String result ;
		switch (type) {
			case android.media.RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case android.media.RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the result stays
	 * true; from API 23 on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (!android.provider.Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for TYPE_RINGTONE a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and answers by
	 * broadcast.
	 */
	private void setRingtone(final int indexInList, final int soundType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem selectedItem = playlist.isValidIndex(indexInList) ? playlist.getItem(indexInList) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream
								, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						final boolean hasCellPhone = hasCellularPhone();
						// Notification and alarm sounds are allowed on devices without a phone
						// radio; only the ringtone needs one.
						if (hasCellPhone || soundType != android.media.RingtoneManager.TYPE_RINGTONE) {

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
					, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available and turns false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final int phoneType = telephonyManager.getPhoneType();
			if (phoneType == android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores the pending request and index, then asks the user to grant the write-settings
	 * permission; OK opens the system screen for this package, and onActivityResult continues with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
		this.pendingPermissionRequest = requestCode;
		this.pendingSoundType = soundType;
		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.SylaTia"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingSoundType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which value; a back press
	 * or outside touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message
			, DialogInterface.OnClickListener listener
			, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isStorageMounted() {
		boolean result = false;
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			result = true;
		}
		return result;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {
		Intent intent = new Intent("com.SylaTia.Audio589615.PlaylistManager.action.LOAD"
				, null, this, Audio589615_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589615_activity_title);

		// The music controls are inflated into the stub; with NO_ID the inflated root keeps the id
		// from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager );

		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getThemeId(this);
		}

		boolean getTrackInfoOnRecreate = false;
		// Restores track info, title, spinner and permission state; a saved pendingItem means an
		// info fetch was still running, which also forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				getTrackInfoOnRecreate = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
			pendingPermissionRequest = savedInstanceState.getInt(STATE_PENDING_REQUEST_CODE, -1);
			pendingSoundType = savedInstanceState.getInt(STATE_PENDING_RINGTONE_TYPE, -1);
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;
		// Starts loading only when the manager is not already busy. Expandable playlists are
		// loaded with a one-day limit of 86400000 ms (24 × 60 × 60 × 1000), or 0 while track info
		// is shown or being fetched; other playlists are built at once from the resource arrays.
		if (!Audio589615_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this
					, R.array.Audio589615_track_types
					, R.array.Audio589615_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxPlaylistAgeMillis = 86400000L;

				if (showingTrackInfo || getTrackInfoOnRecreate) {
					maxPlaylistAgeMillis = 0L;
				}
				loadPlaylist(maxPlaylistAgeMillis);
			} else {
				// The direct build takes titles, descriptions, types and files from resource
				// arrays and the saved modes, then fills the list immediately.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = EXPANDED_PLAYLIST_FILENAME;
				playlistExpander = playlistExpander.addTracks(this
						, R.array.Audio589615_track_files
						, R.array.Audio589615_track_titles
						, R.array.Audio589615_track_descriptions
						, R.array.Audio589615_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				playlistExpander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				playlistExpander.repeatMode = repeatMode;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

				refreshList();
			}
		} else {
			// The manager is already loading or expanding, so no new request is made; the result
			// arrives through PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this
						, R.array.Audio589615_track_types
						, R.array.Audio589615_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio589615_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			final int rotation = display.getRotation();
			displayRotation = rotation;
		}

		// -1 tells applyColors to take the primary color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) { return; }

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the activity's playlist and starts it through the service with
	 * TRACK_INDEX; nothing is sent when the adapter has no item there or the service is not
	 * connected.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes refreshPlaybackUi overwrite the title with
				// the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}  else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * DIALOG_TRACK_INFO only builds the dialog around trackInfoView; onPrepareDialog fills its
	 * fields each time it is shown. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
	 * whose cancel stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							// Removing the dialog makes the next showDialog create it again, so
							// onPrepareDialog starts a new fetch.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each section (artist, album, year, trackInfoShoutcast, description)
		// shows its heading, rule and text only when the text is non-empty; an empty title shows
		// track_has_no_title.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = null;
					View headerView = null;
					View underlineView = null;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headerView = (View) trackInfoView.findViewById(R.id.artist_heading);
					underlineView = (View) trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerView = (View) trackInfoView.findViewById(R.id.album_heading);
					underlineView = (View) trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerView = (View) trackInfoView.findViewById(R.id.year_heading);
					underlineView = (View) trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					underlineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerView = (View) trackInfoView.findViewById(R.id.description_heading);
					underlineView = (View) trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description has a height and the saved offset can be applied.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Preparing the progress dialog starts the fetch. Non-live items are read by
			// AssetInfoTask for bundled assets or StreamInfoTask otherwise; live streams get a
			// MetadataTask unless their uri equals lastBadHtml, in which case the item's own data
			// is shown at once.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						pendingItem = item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

							@Override
							public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
								onInfoReceived(tags);
							}

							public void onInfoReceived(final AudioItem id3v2) {
								// The task and pending item are cleared before posting, so a state
								// save in between does not restart the fetch after recreation.
								trackInfoTask = null;
								pendingItem = null;

								final Handler h = handler;
								if (h != null) {
									h.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String title = "";
											String album = "";
											String artist = "";
											String shoutcast = "";
											String year = "";
											String description = "";

											// A null tag, or the shared empty AudioItem instance,
											// falls back to the metadata stored in the playlist
											// item.
											if (id3v2 != null && id3v2 != AudioItem.empty()) {
												title = id3v2.title;
												album = id3v2.album;
												artist = id3v2.artist;
												year = id3v2.year;
												description = id3v2.description;
											} else {
												title = item.title;
												album = item.album;
												artist = item.artist;
												year = item.year;
												description = item.description;
											}
											// File tracks carry no stream status, so
											// trackInfoShoutcast is set to the empty string.
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = shoutcast;
											trackInfoDescription = description;

											// New content always opens scrolled to the top.
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							public void onInfoError(final int resId, final String message) {

								trackInfoTask = null;
								pendingItem = null;

								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showToast(getString(resId, message));
									}
								});
							}

							public void onCancelled() {

								trackInfoTask = null;
								pendingItem = null;

								handler.post(new Runnable() {

									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						};
						if (item.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								// Example: folder "audio" and uri "a.mp3" give the asset key
								// "audio/a.mp3"; a null or empty folder leaves the uri alone.
								String key = item.uri;
								String audioFilesFolder = (playlist != null) ? playlist.folder : null;
								if (audioFilesFolder != null && !"".equals(audioFilesFolder)) {
									key = audioFilesFolder + "/" + key;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(key);
								assetInfoTask.execute(new AssetFileDescriptor[] {assetFd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								final Handler h = handler;
								if (h != null) {
									h.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showToast(getString(R.string.unable_to_read_audio_file
													, item.uri));
										}
									});
								}
							}
						} else {
							final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						}
					} else {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							final StreamInfoTask.Listener lookupListener = new StreamInfoTask.Listener() {

								@Override
								public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult metadata) {
									showTrackInfo(item, metadata);
								}
							};
							final MetadataTask lookupClient = new MetadataTask(lookupListener);
							trackInfoTask = lookupClient;
							lookupClient.execute(new String[] {item.uri});
						} else {
							// DownloadResult.empty() makes showTrackInfo use only the item's own
							// title and description.
							showTrackInfo(item, DownloadResult.empty());
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the dialog is removed
					// and getting_track_info_failed is shown.
					final Handler h = handler;
					if (h != null) {
						h.post(new Runnable() {

							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showToast(getString(R.string.getting_track_info_failed));
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Fills the info fields from live-stream metadata on the handler's thread. The title gets a
	 * blank line and the current song when one is given: "Radio" with song "Tune" becomes "Radio",
	 * two line separators, "Tune". The status text lists online or offline (status non-zero),
	 * current and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		trackInfoTask = null;
		pendingItem = null;

		final Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";

					if (metadata != null && metadata != DownloadResult.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title
								+ lineSeparator + lineSeparator + metadata.getSongTitle()
								: item.title;
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// An empty result for a stream not yet marked is remembered, so the next
					// request for the same uri skips the lookup.
					if (isNewHtml(item.uri) && (metadata == null || metadata == DownloadResult.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, which sends
	 * live streams straight to showTrackInfo with empty metadata.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;
		if (html != null) {
			isNewHtml = !html.equals(lastBadHtml);
		}
		return isNewHtml;
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise checks
	 * for the file in the service's directory. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service holds a different playlist than this activity, the new one is handed
		// over only if isSamePlaylist says it is that same playlist, so another playlist's
		// playback is not replaced. The current index is taken from the service's playlist if its
		// item is the one the service reports, otherwise found in the new playlist by item and
		// then by uri. Without a service playlist the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.sync();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							index = newPlaylist.indexOf(audioServiceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service plays the item at index 3 of the old list and the
					// rebuilt list holds it at index 5, so the new playlist's current index
					// becomes 5; -1 or an index out of range leaves it unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so list rows show the
				// same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with permission now granted, a pending request
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
					saveSoundWithPermission(pendingPermissionRequest, pendingSoundType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * False without a connected service or a playlist; it gates the receivers, the seek bar and
	 * the play and pause buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before binding, so another onStart before the connection arrives
		// does not bind twice.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				final Intent audioServiceIntent = new Intent(AUDIO_SERVICE_START_ACTION, null, this, AudioService.class);
				// The player type extra is 0 here, as in the other play intents this activity
				// builds.
				audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SylaTia.Audio589615.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Until the service connects this shows the idle state; onServiceConnected refreshes it
		// again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked on restart: an EXPANDED status leads to a new
		// expansion, a SAVED status to a reload with the one-day limit, and any other status to
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio589615_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only when set, so onCreate can tell from a missing entry that no
		// fetch was running.
		final AudioItem pendingItem2 = pendingItem;
		if (pendingItem2 != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem2);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last stored value is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
		outState.putInt(STATE_PENDING_REQUEST_CODE, pendingPermissionRequest);
		outState.putInt(STATE_PENDING_RINGTONE_TYPE, pendingSoundType);
	}

	/**
	 * Saves the first fully visible row to activity-private preferences, using 0 when none is
	 * fully visible (NO_POSITION, for example an empty list); the player state name and current
	 * track are stored with it, and restoreListPosition reads only the row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
			final android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		final android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Publishes an empty playlist with the name and current modes as the manager's current
	 * playlist, then asks the manager to fill it from the resource arrays and save it afterwards.
	 * The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SylaTia.Audio589615.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Audio589615_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = EXPANDED_PLAYLIST_FILENAME;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio589615_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589615_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589615_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589615_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589615_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The playlist is published to the manager before the SAVE intent, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SylaTia.Audio589615.PlaylistManager.action.SAVE", null
				, this, Audio589615_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio589615_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use, with this activity in all three listener roles, and
	 * otherwise swaps in the current playlist; then restores the scroll position. A pending
	 * auto-play index or playOnLoad starts playback only when the service is stopped, or paused on
	 * another playlist, so a track of this playlist is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589615));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		}
		else  {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				boolean thisPlaylist = false;
				if (autoPlayTrack >= 0) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					thisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					// The auto-play index is used up whether or not it started playback. Example:
					// index 2 while the service is paused on this playlist plays nothing and still
					// resets it to -1.
					autoPlayTrack = -1;
				} else if (playOnLoad) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					thisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				playOnLoad = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}


	/**
	 * The saved mode wins. Because getSavedShuffleMode falls back to SEQUENTIAL whenever
	 * preferences exist, the playlist and service are consulted only when getAppPreferences yields
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
	 * values written by setRepeatMode through name() read back unchanged.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is still saving or expanding.
		if (playlistExpandable) {
			if (!Audio589615_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}


		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed after bindService even if the connection never arrived, so the
		// pending flag counts as well.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so the progress updater stops rescheduling and
		// refreshPlaybackUi looks them up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Nothing is added for an invalid index; a null item gets the generic header and neither
		// the info item nor the download items.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					// The item id carries the track index and the group id selects the action: 6
					// info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play,
					// 12 download, 13 cancel the download, 19 delete the download.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info); // track info
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone item also needs a phone radio, matching the check in setRingtone.
				if (ringtoneEnabled && hasCellularPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // ringtone
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // notification sound
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // alarm sound
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share); // share
				}

				// A remote file can be downloaded (and played), its running download cancelled,
				// and its downloaded copy deleted.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Without a connected cache service the state counts as NONE and isDownloaded
					// is not asked, so the download choices are offered.
					final CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(selectedItem.uri).state : CacheItem.CacheState.NONE;
					if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					} else if (audioCacheService != null && audioCacheService.isDownloaded(selectedItem.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
					} else {
						menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index; -1 goes to the superclass.
		final int index = item.getItemId();

		if (index != -1) {
			Audio589615 audioListActivity = this;
			switch (item.getGroupId()) {
				// Groups 1 to 3 go straight to the storage permission step when system settings
				// are writable, and otherwise ask for write-settings permission first; the track
				// index travels in the soundType argument.
				case 1:
					if (audioListActivity.ringtoneEnabled) {
						boolean haveRingtonePermission = canWriteSettings();
						if (haveRingtonePermission) {
							saveSoundWithPermission(RINGTONE_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
						}
					}
					break;
				case 2:
					if (audioListActivity.notificationEnabled) {
						boolean haveNotificationPermission = canWriteSettings();
						if (haveNotificationPermission) {
							saveSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
						}
					}
					break;
				case 3:
					if (audioListActivity.alarmEnabled) {
						boolean haveAlarmPermission = canWriteSettings();
						if (haveAlarmPermission) {
							saveSoundWithPermission(ALARM_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
						}
					}
					break;
				// Shares the selected track's description, or the app name when it is empty; a
				// missing playlist or item shows an error instead.
				case 4:
					if (audioListActivity.shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String description = getItemDescription(selectedItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Marks the item as pending and shows the progress dialog; onPrepareDialog starts
				// the actual fetch.
				case 6:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							audioListActivity.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 14 and 15 both play the track.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Download and play: a PendingIntent to AudioService's PLAY action carries the
				// track index, playlist id, manager prefix, title and a second PendingIntent that
				// reloads the playlist file. Each gets a fresh IdGenerator request code so it does
				// not replace an earlier one with an equal intent. The cache service runs it when
				// the download ends, or a DOWNLOAD intent starts the service if it is not bound.
				case 11: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()) {
								if (!selectedItem.type.isLiveStream()) {
									int downloadIntentRequestCode = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String title = selectedItem.title;
									Intent autoPlayIntent = new Intent("com.SylaTia.audio.action.PLAY"
											, null, this, AudioService.class);
									autoPlayIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
									autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
									if (currentPlaylist != null) {
										autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
											Audio589615_PlaylistManager.getActionPrefix());

									if (title != null && !title.isEmpty()) {
										autoPlayIntent.putExtra("com.SylaTia.extra.TITLE", title);
									}
									Intent loadPlaylistIntent =
											Audio589615_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

									autoPlayIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next()
													, loadPlaylistIntent, 0));
									PendingIntent autoPlayPendingIntent =
											PendingIntent.getService(this, downloadIntentRequestCode
													, autoPlayIntent, 0);
									if (autoPlayPendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.download(
													selectedItem.uri, false, true, autoPlayPendingIntent);
										} else {
											final Intent downloadIntent = new Intent(
													"com.SylaTia.AudioCache.action.DOWNLOAD"
													, null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
											downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				// Pauses only when this playlist is the service's and the track is its current
				// one.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							boolean isCurrentTrack = playlist.isCurrentIndex(index);
							if (isCurrentTrack) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				// Plain download without autoplay, directly through the bound service or by a
				// DOWNLOAD intent when unbound.
				case 12: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()) {
								if (!selectedItem.type.isLiveStream()) {
									Intent downloadIntent = null;
									if (audioCacheService == null) {
										downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null
												, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
									} else {
										audioCacheService.download(selectedItem.uri);
									}
									if (downloadIntent != null) {
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				// Stops only when the track is the current one of this playlist in the service.
				case 17:
					if (audioService == null || playlist == null) {
						break;
					}
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						boolean isCurrentTrack = playlist.isCurrentIndex(index);
						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Rewinds to 0: the current track of this playlist is also seeked in the service;
				// any other track only has its stored cache position reset. The list is redrawn
				// when something changed.
				case 18: {
					if (audioService == null || playlist == null) {
						break;
					}
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without it the choice does nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Deletes the downloaded copy through the bound service, or by a DELETE intent
				// when unbound.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							Intent deleteIntent = null;
							if (audioCacheService == null) {
								deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null
										, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
							} else {
								audioCacheService.delete(selectedItem.uri);
							}
							if (deleteIntent != null) {
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group consumes the event.
		return true;
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.play) {
				// Play hands the activity's playlist to the service and starts its current index,
				// or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX"
							, playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.next) {
				// When the service plays this playlist it advances itself; otherwise only the
				// activity's current index moves (MANUAL reason) and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (currentRepeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is reloaded into the same layout used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The task is cancelled and references dropped before the superclass is destroyed, so late
		// callbacks find nothing pending.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkAnimator.stop();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio items matching the current shuffle and repeat modes
		// are checked; repeat defaults to the off item.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingSoundType, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingSoundType, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingSoundType, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every answer, granted, denied or unknown.
		pendingPermissionRequest = -1;
		pendingSoundType = -1;
	}

	/**
	 * Looks up the seek bar anew each call. With a connected service playing this playlist it
	 * enables seeking, shows duration, position and title once the track is prepared, and starts
	 * the one-second updates while playing; otherwise it resets all controls to the idle state and
	 * the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view was not looked up yet (playTrack
					// clears it), no status was shown, or the status is no_track.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));

					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String durationText = "0:00";
					// A duration of -1 shows "0:00".
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// setProgress from the updater also calls onProgressChanged; the fromUser
						// check keeps those calls from seeking the service to its own position.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and later comparisons
	 * still see the text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(final boolean streamIsPlaying) {
		// The pause button shows only while playing this playlist, and exactly one of the two
		// buttons is visible.
		final boolean pauseButtonVisible = streamIsPlaying && isPlayingThisPlaylist() ? true : false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseButtonVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseButtonVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean busy = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			busy = false;
		}
		startProgressWhenReady = busy;
	}

	/**
	 * Collapses the action view if present and drops any remembered request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background color; the text color is forwarded to applyColors, where -1 again
		// means take it from the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}



	/**
	 * The primary color comes from the argument or the toolbar theme; the secondary is derived
	 * from the theme and the primary, or equals the primary when no theme is found. Controls and
	 * times get the primary color, and the shuffle and repeat icons the secondary, until their
	 * update methods tint an active mode with the primary.
	 */
	private void applyColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = toolbarTextColor;
		}
		secondaryColor = primaryColor;
		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryColor);
		}
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}



	/**
	 * Returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName()
	{
		String result = ACTIVITY_TYPE.toLowerCase() + "_event";
		return result;
	}

	/**
	 * Reconciles cache records for each playlist item on a background thread, reading the outer
	 * activity's fields through activity, and returns a Boolean telling whether any record
	 * changed; onPostExecute redraws the list when one did.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio589615 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean storageReadable = StorageState.isReadable();
				final boolean storageWritable = StorageState.isWritable();
				// With a service connected, playback states are updated as well: the current item
				// is marked PLAYING, STREAMING or PAUSED, and other items leave PLAYING or
				// STREAMING for STOPPED.
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = currentPlaylist
															.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current-item branch below also needs
					// isCurrentPlaylist, so it never runs.
					final AudioItem currentItem = isCurrentPlaylist
																			? activity.audioService.getCurrentItem()
																			: AudioItem.empty();
					final int itemCount = currentPlaylist.size();
					int index = 0;
					// Cancellation is checked before each item, so cancel from onStop or
					// startCacheSync stops the loop early.
					while (index < itemCount && !this.isCancelled()) {
						final AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
							final boolean streamInCache = activity.audioCacheService.contains(uri);
							if (streamInCache) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A cached flag survives only while storage is readable and its
									// file still exists. In every other case the flag is cleared.
									final boolean keepFile = storageReadable && activity.cacheFileExists(cacheItem.fileName);
									if (!keepFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										itemsChanged = true;
									}
								} else {
									cacheState = cacheItem.state;
									// A finished download becomes cached when storage is readable
									// and its file exists. Otherwise its state returns to NONE.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										final boolean keepFile2 = storageReadable && activity.cacheFileExists(cacheItem.fileName);
										if (keepFile2) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued items start downloading only when storage is writable,
								// and never for live streams.
								if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// Paused playback marks the item PAUSED; a stopped service leaves its
							// state unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
						++index;
					}
				} else {
					// Without a service only the downloaded flags are checked against storage;
					// playback states stay and queued downloads are not started.
					final int itemCount = currentPlaylist.size();
					for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
						final AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean streamInCache = activity.audioCacheService.contains(uri);
							if (streamInCache) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									final boolean keepFile = storageReadable && activity.cacheFileExists(cacheItem.fileName);
									if (!keepFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										itemsChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean keepFile2 = storageReadable && activity.cacheFileExists(cacheItem.fileName);
										if (keepFile2) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return itemsChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// The Boolean from doInBackground is unboxed here; a redraw happens only when
			// something changed and the list view exists.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Ignores every broadcast while this playlist is not the service's. STATE_CHANGED switches the
	 * buttons and blinking by state and redraws the list; position, now-playing text and error
	 * broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final android.content.Context context,
				final android.content.Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.SylaTia.extra.STATE");
				final int playerType = intent
						.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws for a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button already shows while the track prepares.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						{
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; new text during a stopped state is blanked unless the
				// title shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a missing message leaves the title
				// as it is.
				final String text = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Does nothing, not even stopping the animator, until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		// Stop blinking and leave the time view visible
		if (blinkAnimator != null && currentTimeView != null) {
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final android.content.Context context,
				final android.content.Intent intent)
		{
			// Both ringtone results are recognised but trigger no action here.
			final String action = intent.getAction();
			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final android.content.Context context,
				final android.content.Intent intent)
		{
			// LOADED and EXPANDED both take the manager's current playlist, apply the saved modes,
			// sync it to the service and refresh the list and icons. LOADED also saves the
			// playlist back and refreshes playback, NOT_LOADED starts an expansion, and only an
			// ERROR_EXPANDING status stops the spinner.
			final String action = intent.getAction();
			if ("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean loadNeeded = true;
				if (audioService == null) {
					loadNeeded = false;
				} else {
					final Playlist currentPlaylist = audioService.getPlaylist();
					// loadNeeded is decided against the old playlist before it is replaced: it
					// stays true when the service has no playlist or the same one, and false
					// without a service or with a different one.
					if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(playlist)) {
						loadNeeded = false;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio589615_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, now with the saved modes, is written back to the file.
					savePlaylist();

					if (loadNeeded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkAnimator != null) {
								blinkAnimator.start();
							}
						}
					}
				}
			} else if ("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean loadNeeded = true;
				if (audioService == null) {
					loadNeeded = false;
				} else {
					final Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(playlist)) {
						loadNeeded = false;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio589615_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// No save follows an expansion, since expandPlaylist asked the manager to save
					// with SAVE_AFTER_EXPANDING.
					if (loadNeeded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.SylaTia.Audio589615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.SylaTia.Audio589615.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent
						.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Rows show their download state, so the list is redrawn on every cache broadcast. A loaded
	 * cache is checked against the files on storage. An error shows its message, which comes in
	 * ERROR_MESSAGE or, for a download, in FILE.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(final android.content.Context context
				, final android.content.Intent intent) {
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				final String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// With both extras missing, showToast receives null and shows nothing.
				showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A running sync is cancelled and a new one started over the current playlist.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// activity is set before execute because doInBackground reads the playlist and services
		// through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
}
