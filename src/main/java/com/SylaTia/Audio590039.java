/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and holds a Playlist built straight from string-array resources or supplied by
 * the playlist manager service. It mirrors player state into a seek bar, play and pause buttons, a
 * title line and the list rows. Commands go out as service intents and results come back as local
 * broadcasts, which the inner receivers use to swap the playlist, redraw rows and update the
 * controls. The playlist, audioService and cacheService fields are shared by every path and are
 * null-checked almost everywhere, because both bindings finish asynchronously after onStart.
 * onStart binds and registers, and onStop saves, unbinds and unregisters, so receivers only run
 * while the activity is started.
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
import android.graphics.PorterDuff;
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

public class Audio590039 extends AndromoActivity
																	implements
																	View.OnClickListener,
																	PlaylistAdapter.ItemClickListener,
																	PlaylistAdapter.ContextMenuListener
		{
	private static boolean defaultEnabled = true;

	/** Stores information about the playlist parent activity, used for navigating Up. */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Constants

	/** Request code for the write settings permission request dialog */
	static private final int WRITE_SETTINGS_REQUEST = 50;

	/** Request codes when requesting storage permissions */
	static private final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Each code is used both as the system permission request code and as the value kept in
	 * pendingRequestCode. requestStorageAccess and onRequestPermissionsResult switch on it to pick
	 * the matching RingtoneManager sound type.
	 */
	static private final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	static private final int ALARM_SOUND_REQUEST_CODE = 3;

	/** Dialog IDs */
	static private final int DIALOG_ID_TRACK_INFO = 2;
	/**
	 * These IDs go to showDialog and removeDialog and are switched on in onCreateDialog and
	 * onPrepareDialog. Showing the progress dialog (3) is what starts the metadata fetch, and
	 * showTrackInfo later swaps it for the info dialog (2).
	 */
	static private final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/** Context menu group IDs */
	static private final int AUDIO_LIST_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	/**
	 * The group ID selects the action in onContextItemSelected, while each menu item's own ID
	 * carries the playlist position of the row. The download groups 11 to 19 are written as
	 * literals in both methods rather than as constants.
	 */
	static private final int AUDIO_LIST_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	static private final int AUDIO_LIST_CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
	static private final int AUDIO_LIST_CONTEXT_MENU_SHARE_GROUP_ID = 4;
	static private final int AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

	/** Toolbar swatch color */
	private int toolbarSwatch;

	/** Resource ID of the app name used when sharing */
	int appNameResId = -1;

	/** Internal state, what we were trying to save when we asked for storage permissions */
	private int pendingRequestCode = -1;
	/**
	 * Both fields stay -1 while nothing is pending. They are set before a write-settings or
	 * storage-permission request and cleared when the request is answered, declined or cancelled.
	 * They are saved in the instance bundle, the index under the key PendingRingtoneType, so a
	 * recreated activity can still finish the request.
	 */
	private int pendingItemIndex = -1;

	/** Type of MediaPlayer to use */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast shown when user clicks on audio controls */
	private Toast toast = null;

	/** Colors for highlighted and normal controls */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Both start at the same fixed value and are recomputed by applyThemeColors. The accent color
	 * tints play, pause, prev, next and the time and title text, and the secondary color tints the
	 * shuffle and repeat indicators in their inactive state.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	/** Bound AudioService */
	AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, while serviceBound is set only in
	 * onServiceConnected. onStart checks both so it never binds a second time while a connection
	 * is still pending, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set in cacheConnection's onServiceConnected and cleared on disconnect. While it is null,
	 * download and delete requests are sent as intents to AudioCacheService instead of direct
	 * calls.
	 */
	AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared together with cacheService when the cache service disconnects.
	 */
	private AdController activeTask;

	/** Playlist */
	private Playlist playlist;

	/** Controls visibility of menu items */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/** Service receivers */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so the null check is what keeps a receiver from being
	 * registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/** Views */
	private TextView titleView;
	/**
	 * These views are looked up lazily by the setters that use them. titleView and seekBar are
	 * nulled in onStop, and titleView also in playTrack, so the next access looks the view up
	 * again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Status text shown in the player controls */
	private String statusText;

	/** Inflated dialog views */
	private View trackInfoView;

	/** State of displayed dialogs */
	boolean showingTrackInfo;

	/** Current time text flashes when paused */
	private boolean titleBlinkOn = false;

	/**
	 * Created when the activity is constructed, on the main thread, so the runnables posted to it
	 * after a metadata task run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;		// Last rotation of the screen

	// Retrieving track metadata

	int trackInfoScrollY;
	/**
	 * The track info strings are filled by fillTrackInfo, read by onPrepareDialog, and saved in
	 * and restored from the instance bundle, so the info dialog can be rebuilt after recreation
	 * without another fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the progress dialog is waiting for metadata. It is parcelled on save, so
	 * after recreation onPrepareDialog finds it again and starts a new fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Tags handed over by the listener of a non-live fetch, taken and cleared by the next
	 * fillTrackInfo.
	 */
	private AudioItem trackInfoTags;
	/**
	 * Set to a live stream's URI when its fetch came back empty. isHtmlChanged compares each new
	 * live URI with it, so the same URI is not fetched again; it is kept in the bundle under
	 * LastBad7Html.
	 */
	volatile String lastHtml;

	// Expandable playlist support

	/** Indicates whether the playlist has expandable tracks. */
	private boolean playlistExpandable;

	/** Whether to auto-play a track once the playlist is ready */
	private boolean pendingRefresh;

	/** Whether we were retaining the instance */
	private boolean retainingInstance;

	/** Refresh menu item **/
	private MenuItem refreshMenuItem;

	/** Whether to start the refresh progress once the refresh menu item is available */
	private boolean progressRunning;

	/** Whether the user is allowed to refresh the playlists */
	private boolean needRefreshAction;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is consumed and
	 * reset to -1 by onServiceConnected or refreshPlaylistView, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayIndex = -1;

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Syncs playlists in one direction. If the service already holds a non-empty playlist that
		// isSamePlaylist matches, the activity adopts the service's instance so both share one
		// object; if the service holds a different non-empty playlist, neither side changes; if it
		// holds none or an empty one, the activity's playlist is pushed to it. Then a pending
		// autoplay or refresh starts a track.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The reference read through the binder is not assumed to be set, which is why
			// audioService is null-checked below before use.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// This runs before the playlist sync below, so the controls are first judged against
			// the activity's own playlist; the later playTrack call updates them again if a track
			// starts.
			updateSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing the service's instance means index changes made by the service
						// are seen directly by the adapter and by isPlayingCurrentPlaylist.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter audioListAdapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (audioListAdapter != null)
							audioListAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Here the autoplay track starts unconditionally, because the service only just
				// connected; refreshPlaylistView, which covers the case where the playlist arrives
				// after the binding, starts it only if the service is stopped or paused on another
				// playlist.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					// A pending refresh without an explicit index starts from the first track,
					// index 0.
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateModeIndicators();
		}

		// Only serviceBound is cleared; audioService keeps its last value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/** Defines callbacks for cache service binding. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Loads audio_cache.dat and then opens this screen's Audio590039_cache.dat, in that order,
		// before handing the service to the adapter and starting a sync over the current playlist.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio590039_cache.dat");

			// The adapter may not exist yet; refreshPlaylistView passes cacheService when it
			// creates one, so either order ends with the adapter holding the service.
			if (recyclerView.getAdapter() != null)
				((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
			activeTask = null;
		}
	};

	/** Toggles the visibility of the current time while paused */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		// Each tick flips both the visibility and the flag, so the current time alternates between
		// shown and hidden. stopTitleBlink stops the timer and forces the view visible, so
		// blinking never ends with the time hidden.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run updates the bar and time text, then
	 * reposts itself through the seek bar only if the service is still playing, so the loop ends
	 * by itself on pause or stop. A position of -1 is passed to the bar as is and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int nowPlayingPosition = audioService.getCurrentPosition();
					if (nowPlayingPosition != -1)
					{
						seekBar.setProgress(nowPlayingPosition);
						setCurrentTime(TimeFormatter.format(nowPlayingPosition));
					}
					else
					{
						seekBar.setProgress(nowPlayingPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. With no title it uses the URI alone; with a title it appends
	 * whichever of album, artist and year exist, in that order, in parentheses joined by commas,
	 * and a remote track gets its URI after a space. Example: title Song, artist X, year 1999, no
	 * album, remote URI u gives Song (X, 1999) u. The result goes through the listening_to format
	 * string.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackDesc = "";

		if (track != null)
		{
			String trackName = track.title;

			if (trackName == null || trackName.length() <= 0)
			{
				String trackUrl = track.uri;

				if (trackUrl != null && trackUrl.length() > 0)
					trackDesc = track.uri;
			}
			else
			{
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;

				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				// Any one of the three fields is enough to add the parentheses, so Song with only
				// a year becomes Song (1999).
				if (haveAlbum || haveArtist || haveYear)
				{
					trackName += " (";

					if (haveAlbum)
					{
						trackName += trackAlbum;
						if (haveArtist)
							trackName += ", " + trackArtist;
						if (haveYear)
							trackName += ", " + trackYear;
					}
					else if (haveArtist)
					{
						trackName += trackArtist;
						if (haveYear)
							trackName += ", " + trackYear;
					}
					else if (haveYear)
						trackName += trackYear;

					trackName += ")";
				}

				trackDesc = trackName;

				if (track.isRemote())
				{
					if (trackDesc.length() > 0)
						trackDesc += " ";
					trackDesc += track.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * True only for the fully mounted state; a read-only mount reports a different state and
	 * counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE makes this return
	 * false.
	 */
	private boolean isPhoneAvailable()
	{
		boolean phoneAvailable = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			// Phone is not available (e.g. WiFi-only device)
			phoneAvailable = false;
		}

		return phoneAvailable;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) write-settings access comes with the manifest, so only API
		// 23 and later need Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside touch goes to the cancel listener instead of either button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Records the request before asking, because the answer comes back through onActivityResult,
	 * which resumes it with these saved values. A negative answer or a cancel clears the pair, so
	 * nothing is left to resume.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		DialogInterface.OnClickListener writeSettingsOnClickListener =
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the system screen open on this app's own
					// write-settings toggle.
					intent.setData(Uri.parse("package:com.SylaTia"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;		// User doesn't want this
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener writeSettingsOnCancelListener =
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// User pressed the Back button or touched outside the dialog
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				writeSettingsOnClickListener, writeSettingsOnCancelListener);
	}

	/**
	 * With storage permission already granted, the sound is applied at once and the pending pair
	 * cleared. Without it, either a rationale dialog is shown first or the system request is made
	 * directly. The sound-type code is the request code, so onRequestPermissionsResult can map the
	 * answer back to a RingtoneManager type and use pendingItemIndex for the track.
	 */
	private void requestStorageAccess(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			// The rationale is only shown when the system reports that the user has already denied
			// the permission once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener writeStorageOnClickListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio590039.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;		// User doesn't want this
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener writeStorageOnCancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// User pressed the Back button or touched outside the dialog
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						writeStorageOnClickListener, writeStorageOnCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio590039.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// We already have permission to write, just call setAsSound
			switch(requestCode)
			{
			case RINGTONE_REQUEST_CODE:
				setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_SOUND_REQUEST_CODE:
				setAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_SOUND_REQUEST_CODE:
				setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;		// Done
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * expiryPeriod milliseconds; with 0, any saved file is accepted. The outcome comes back to
	 * PlaylistManagerReceiver as a broadcast.
	 */
	private void loadPlaylist(long expiryPeriod)
	{
		// Create Intent to load the playlist
		Intent loadIntent = new Intent("com.SylaTia.Audio590039.PlaylistManager.action.LOAD",
				null, Audio590039.this, Audio590039_PlaylistManager.class);

		loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590039_playlist.json");
		loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriod);

		startService(loadIntent);
	}

	/**
	 * Fills the track info fields from a metadata result. DownloadResult.empty() is compared by
	 * reference, so only that exact instance counts as no data. A nonzero status reads as online.
	 * Artist, album and year come from a file's tags, if any; empty values keep those dialog
	 * sections hidden.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		// The tags are taken and cleared before anything else, so a later fill for another track
		// cannot pick up stale tags.
		AudioItem tags = trackInfoTags;
		trackInfoTags = null;
		if (result != null && result != DownloadResult.empty())
		{
			String newLine = System.getProperty("line.separator");
			// A non-empty current song title is placed under the item title after a blank line.
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Builds a block with one line each for status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, joined by the platform line separator.
			trackInfoShoutcast = getString(result.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Missing tags, as for live streams or failed reads, leave these empty, which hides their
		// sections in onPrepareDialog.
		trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
		trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from task listeners and error paths. It clears the task and pending item at once,
	 * then posts the dialog swap to the handler, so the progress dialog is removed and the info
	 * dialog shown in that order on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					fillTrackInfo(item, result);
					// A new fill starts the description at the top; only a restored dialog uses a
					// saved scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					// Remembers a live stream whose fetch came back empty, so the next request for
					// the same URI shows the dialog without fetching again.
					if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty()))
						lastHtml = item.uri;
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint to the accent color; SEQUENTIAL and any other mode set the
	 * plain shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon;

		shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int iconColor;

			switch(shuffleMode)
			{
			case SHUFFLE:
				iconColor = accentColor;
				break;
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which can be a
	 * different object, then saves the mode name under PLAYLIST_MODE so getSavedShuffleMode
	 * returns it on later launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reordering happens only when shuffle is turned on; turning it off only changes
				// the mode field here.
				playlist.shuffle();
			}
		}
		Playlist nowPlayingPlaylist = null;
		if (audioService != null)
			nowPlayingPlaylist = audioService.getPlaylist();
		if (nowPlayingPlaylist != null)
		{
			nowPlayingPlaylist.shuffleMode = shuffleMode;

			// Don't reshuffle the playing playlist if it holds the same tracks as the current one
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !nowPlayingPlaylist.hasSameOrder(playlist)))
			{
				nowPlayingPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null)
		{
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the saved mode is on disk before the toast is
				// shown.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK and ALL_TRACKS take the accent tint with their own drawables, while OFF and any
	 * other mode take the secondary tint. The colorPrimary filter set for ALL_TRACKS is replaced
	 * by the accent filter at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon;

		repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int iconColor;

			switch(repeatMode)
			{
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = accentColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio590039.this, R.attr.colorPrimary));
				iconColor = accentColor;
				break;
			case OFF:
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = secondaryColor;
				repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through its own setter rather than through its
	 * playlist, and is then stored on this screen's playlist; the mode name is saved under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null)
		{
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Pause shows only when playing is true and the service is on this screen's playlist;
	 * otherwise play shows. Example: with the service playing another playlist, playing is true
	 * but play stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean visibleInCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

		// Play
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visibleInCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Pause
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visibleInCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks for the file in
	 * the cache service's directory. The background sync task calls this.
	 */
	private boolean cacheFileExists(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 &&
				new File(cacheService.getDirectory(), filename).exists();
	}

	/**
	 * A null URI counts as unchanged. Any other value that differs from lastHtml counts as
	 * changed, including when lastHtml is still null.
	 */
	private boolean isHtmlChanged(String newHtml)
	{
		return (newHtml != null && !newHtml.equals(lastHtml));
	}

	/** Hands the new playlist to the service, keeping the service's current track where possible */
	private void transferPlaybackState(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist nowPlayingPlaylist = audioService.getPlaylist();

			if (nowPlayingPlaylist != null)
			{
				// Runs before the comparisons below, which read the service's playlist state.
				Playlist.sync();

				// This compares with the playlist field, which both receiver paths set to
				// newPlaylist just before calling. When they match, the index search below is
				// skipped.
				if (!nowPlayingPlaylist.matches(playlist))
				{
					// A service playing an unrelated playlist is left alone and is not given the
					// new one.
					if (!nowPlayingPlaylist.isSamePlaylist(newPlaylist))
						return;

					int nowPlayingTrackIndex = nowPlayingPlaylist.getCurrentIndex();

					// If the service's index is unset or no longer points at the item it is
					// playing, the item is looked up in the new playlist, first by item and then
					// by URI.
					if (nowPlayingTrackIndex == -1 ||
						!AudioItem.areSame(nowPlayingPlaylist.getItem(nowPlayingTrackIndex),
										audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							nowPlayingTrackIndex = newPlaylist.indexOf(currentItem);
							if (nowPlayingTrackIndex == -1)
								nowPlayingTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							nowPlayingTrackIndex = -1;
					}

					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(nowPlayingTrackIndex))
					{
						newPlaylist.setCurrentIndex(nowPlayingTrackIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist at all; in that case the new playlist
			// is handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means the accent is taken from the toolbar theme's primary color; if that
	 * theme attribute resolves to 0, the previous accent stays. The secondary color is derived
	 * from the accent and the same theme, or is the accent itself when there is no theme.
	 */
	private void applyThemeColors(int swatch)
	{
		if (swatch == -1)
		{
			// Not defined, get default contrasting color for current theme
			int paletteResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (paletteResId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteResId));
			}
		}
		else
		{
			accentColor = swatch;
		}

		secondaryColor = accentColor;

		// Try to work out the secondary color from the current theme
		int paletteResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (paletteResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, paletteResId), accentColor);
		}

		ImageView playIcon;
		ImageView pauseIcon;
		TextView trackTitleView;

		playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);

		trackTitleView = (TextView)findViewById(R.id.time_current);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);

		ImageView button;

		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView label = (TextView)findViewById(R.id.time_total);
		if (label != null)
			label.setTextColor(accentColor);
	}

	/**
	 * Checks, in this order, external storage, a playlist, a valid item, that it is not a live
	 * stream and, for ringtones only, a phone; each failure shows a toast and stops. On success
	 * the work goes to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = null;
		// An out-of-range position leaves trackItem null and falls into the toast below rather
		// than throwing.
		if (playlist.isValidIndex(position))
			trackItem = playlist.getItem(position);

		if (trackItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneAvailable() && soundType == android.media.RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist index first, then reads the item through the adapter, so nothing starts
	 * without an adapter or without a service. The play intent both starts the service and, when
	 * no binding is live, is reused to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio590039.this, audioService.getClass());
			playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Already bound, so the controls are refreshed here; when a bind was just
				// requested, onServiceConnected refreshes them instead.
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventAction()
	{
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types, so
	 * callers must pass one of those constants.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameResId;

		switch(soundType)
		{
		case android.media.RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case android.media.RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameResId);
	}

	/**
	 * statusText is stored even when no view is found; updateSeekBar, the receivers and
	 * onSaveInstanceState read it later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Gives the manager a playlist carrying this screen's name, current modes and owning class,
	 * then asks the service to expand the track resources and save the result to the JSON file.
	 * The refresh spinner starts now and is stopped by PlaylistManagerReceiver on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.SylaTia.Audio590039.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio590039_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio590039/playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist goes through the manager's static slot rather than the intent, and is
		// placed there before the service is started below.
		Audio590039_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio590039_track_files);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio590039_track_titles);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio590039_track_descriptions);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio590039_track_types);
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590039_playlist.json");
		expandIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, with this activity as item and context-menu listener and
	 * with the current cache service, or else gives the existing adapter the new playlist. It then
	 * restores the saved scroll position and handles a pending autoplay or refresh.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist,
												R.layout.audio_list_row_audio590039);
			adapter.setCacheService(cacheService);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			Playlist nowPlayingPlaylist;
			boolean isPlayingCurrentPlaylist;

			// Play auto-play track if one was passed to us in the launch intent
			if (autoPlayIndex >= 0)
			{
				nowPlayingPlaylist = audioService.getPlaylist();
				isPlayingCurrentPlaylist = playlist.isSamePlaylist(nowPlayingPlaylist);

				// Autoplay only starts when the service is stopped, or paused on another playlist;
				// if it is already playing, the request is dropped either way.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
				pendingRefresh = false;
			}
			else if (pendingRefresh)
			{
				nowPlayingPlaylist = audioService.getPlaylist();
				isPlayingCurrentPlaylist = playlist.isSamePlaylist(nowPlayingPlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * A named preferences file, unlike the getPreferences file used for the list position, which
	 * belongs to this activity alone.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the chain below runs only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		// Get repeat mode from saved repeat mode, current playlist or audio service

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * As with repeat, the saved value wins, defaulting to SEQUENTIAL; the playlist and service are
	 * only consulted when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		// Get shuffle mode from saved shuffle mode, current playlist or audio service

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences savedPrefs = getPrefs();

		if (savedPrefs != null)
		{
			String repeatName = savedPrefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException if the stored name is not a constant of the
			// enum.
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences savedPrefs = getPrefs();

		if (savedPrefs != null)
		{
			String shuffleName = savedPrefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name());

			// Same rule as repeat: a stored name that is not a ShuffleMode constant makes valueOf
			// throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		return shuffleMode;
	}

	/**
	 * Defaults to row 0 when nothing has been saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences currentPlaylistPrefs = getPreferences(Context.MODE_PRIVATE);
		if (currentPlaylistPrefs != null)
		{
			int listIndex = currentPlaylistPrefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index. Nothing is saved before the layout manager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences currentPlaylistPrefs = getPreferences(Context.MODE_PRIVATE);
			if (currentPlaylistPrefs != null)
			{
				SharedPreferences.Editor editor = currentPlaylistPrefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the bar to 0 and the time to 0:00; the Stopped broadcast uses this.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * True only when a service and a playlist exist and isSamePlaylist reports the service's
	 * playlist as this screen's one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = false;

		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) == true)
		{
			// Current playlist is being played
			isPlayingCurrentPlaylist = true;
		}

		return isPlayingCurrentPlaylist;
	}

	private void startTitleBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The spinner is the refresh item's expanded action view. When the menu is not built yet,
	 * progressRunning defers it to onCreateOptionsMenu, and the flag survives recreation through
	 * the bundle.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			// Menu item isn't ready yet, start the progress once it is
			progressRunning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clears the deferred flag even when there is no menu item yet, so a later menu build does
		// not start the spinner.
		progressRunning = false;
	}

	/**
	 * Looks the seek bar up again each time. With no service or another playlist playing, every
	 * control is reset to the no-track state and rows are redrawn. Otherwise, once the player is
	 * prepared, the bar's maximum becomes the duration, position and duration are shown with -1 as
	 * 0:00, and the one-second poll starts if playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || isPlayingCurrentPlaylist() == false)
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				int nowPlayingDuration = audioService.getDuration();
				seekBar.setMax(nowPlayingDuration);

				// Update status text
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					// The title is taken from the service only when it was never set or still
					// reads no_track, so an error message shown in the title line is kept.
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				int nowPlayingPosition = audioService.getCurrentPosition();
				String nowPlayingTime = "0:00";
				if (nowPlayingPosition != -1)
				{
					seekBar.setProgress(nowPlayingPosition);
					nowPlayingTime = TimeFormatter.format(nowPlayingPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTime(nowPlayingTime);

				nowPlayingDuration = audioService.getDuration();
				String totalTime = "0:00";
				if (nowPlayingDuration != -1)
					totalTime = TimeFormatter.format(nowPlayingDuration);
				setTotalTime(totalTime);

				if (audioService.isPlaying() == true)
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener seeks only for user drags while the service is on this playlist; the
			// time label follows the thumb whenever a service exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						Audio590039.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static slot, which is set before the save service
	 * starts; the file name matches the one load and expand use.
	 */
	private void savePlaylistToFile()
	{
		// Create Intent to save the playlist
		Intent saveIntent = new Intent("com.SylaTia.Audio590039.PlaylistManager.action.SAVE",
				null, Audio590039.this, Audio590039_PlaylistManager.class);

		saveIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590039_playlist.json");

		Audio590039_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getCurrentShuffleMode());
		updateRepeatIndicator(getCurrentRepeatMode());
	}

	/**
	 * Does nothing until currentTimeView has been looked up, since stopping must also make that
	 * view visible again.
	 */
	private void stopTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item ID is the row position, which onContextItemSelected reads back as the
	 * track index, while the group ID chooses the action. Nothing is added for an invalid
	 * position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);

			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Only offer ringtones on devices with a phone
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(AUDIO_LIST_CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(AUDIO_LIST_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(AUDIO_LIST_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(AUDIO_LIST_CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);

			// A remote file can be downloaded (and played), its running download cancelled and
			// its downloaded copy deleted (groups 11, 12, 13 and 19 of onContextItemSelected).
			if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
			{
				// Without a cache service every track counts as NONE and is offered the two
				// download entries.
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(trackItem.uri).state : CacheItem.CacheState.NONE;

				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheService != null && cacheService.isDownloaded(trackItem.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				else
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio590039_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;			// Custom window color ignored
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles only the return from the write-settings screen. If access is now granted, the
	 * storage step continues with the saved code and position; otherwise the pending pair is
	 * dropped. The result code is not read, because canWriteSettings reports the actual state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStorageAccess(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it is on this playlist; otherwise they
	 * only move this playlist's index and redraw rows. Shuffle toggles between two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingCurrentPlaylist is true only with a service, so audioService is
				// non-null inside this branch.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
									audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

				// Each mode moves to the next, and the toast names the new one; after ALL_TRACKS
				// it returns to OFF.
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item ID is the track position set in onCreateItemContextMenu; -1 means the item was not
	 * built there and goes to the superclass. Sound actions first need write-settings access on
	 * API 23 and later, then storage permission. Unknown groups also go to the superclass, and
	 * every handled group returns true even if it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			// Let the super class handle it
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId)
		{
		case AUDIO_LIST_CONTEXT_MENU_RINGTONE_GROUP_ID:
			if (ringtoneEnabled)
			{
				// With write access already present the storage step runs directly; otherwise it
				// runs after the system settings screen returns.
				if (canWriteSettings())
					requestStorageAccess(RINGTONE_REQUEST_CODE, index);
				else
					requestWriteSettings(RINGTONE_REQUEST_CODE, index);
			}
			break;

		case AUDIO_LIST_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestStorageAccess(NOTIFICATION_SOUND_REQUEST_CODE, index);
				else
					requestWriteSettings(NOTIFICATION_SOUND_REQUEST_CODE, index);
			}
			break;

		case AUDIO_LIST_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestStorageAccess(ALARM_SOUND_REQUEST_CODE, index);
				else
					requestWriteSettings(ALARM_SOUND_REQUEST_CODE, index);
			}
			break;

		case AUDIO_LIST_CONTEXT_MENU_SHARE_GROUP_ID:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				int errorMessageResId = 0;

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if (trackItem != null)
					{
						String trackDesc = describeTrack(trackItem);
						if (trackDesc.length() == 0)
							trackDesc = getString(R.string.listening_to, AppInfo.getAppName(Audio590039.this, appNameResId));

						// A plain-text ACTION_SEND leaves the choice of app to the system.
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
					}
					else
						errorMessageResId = R.string.error_could_not_get_selected_item;
				}
				else
					errorMessageResId = R.string.error_no_playlist;

				// If there was a problem, put up a toast

				if (errorMessageResId != 0)
				{
					Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
				}

				// If there wasn't, send an intent to the share application

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;

		case AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);

				if (trackItem != null)
				{
					// Show track info dialog
					pendingTrackItem = trackItem;
					// The fetch itself starts in onPrepareDialog, which reads pendingTrackItem.
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11:
			// Download the track, then play it
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator.
					// Extras are not part of PendingIntent matching, so a shared code would let a
					// later intent replace this one.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;

					Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						// The playlist ID is added only when there is a playlist, and the title
						// only when it is non-empty.
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
							Audio590039_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.SylaTia.extra.TITLE", title);
					}

					// A PendingIntent for loading the saved playlist is attached to the play
					// intent, with its own new request code.
					Intent loadIntent = Audio590039_PlaylistManager.createLoadIntent(this, "Audio590039_playlist.json");
					playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent != null)
					{
						// With the cache service bound the download is started directly with the
						// pending play intent; otherwise the same request goes to
						// AudioCacheService as an intent with AUTOPLAY set.
						if (cacheService != null)
						{
							cacheService.download(trackItem.uri, false, true, pendingPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}

						getEventAction();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download the track
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
				{
					// Same split as above, with AUTOPLAY false so the file is only downloaded.
					if (cacheService == null)
					{
						Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else
						cacheService.download(trackItem.uri);
				}
			}
			break;

		case 13:
			// Cancel the download
			if (playlist != null && cacheService != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
					cacheService.cancelDownload(trackItem.uri);
			}
			break;

		// Groups 14 and 15 both just play the row.
		case 14:
		case 15:
			playTrack(index);

			getEventAction();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the row is the service's current track on this playlist.
		case 16:
			// Pause
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// If the row is playing, the player is rewound and its cached position reset; otherwise
		// only the cached position is reset, which needs the cache service. Rows are redrawn only
		// when something changed.
		case 18:
			// Restart the track from the beginning
			if (audioService != null && playlist != null)
			{
				boolean changed = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setPosition(playlist.getUri(index), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setPosition(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			// Delete the downloaded file
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					// As with downloads, a missing cache service means the delete goes out as an
					// intent.
					if (cacheService == null)
					{
						Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
					else
						cacheService.delete(trackItem.uri);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, and the
	 * recycler and layout manager exist before refreshPlaylistView runs below. Saved state
	 * restores the dialog, spinner and permission fields, and the launch intent's autoplay index
	 * is read only on a fresh start, so a recreation does not replay the track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio590039_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever ID the inflated layout's root declares instead of overwriting
			// it.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getThemeId(this);

		boolean showingOrGettingTrackInfo;
		if (savedInstanceState != null)
		{
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
			// Restored before the playlist is loaded, so a live stream that came back empty is not
			// fetched again after recreation.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingOrGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			// The index was saved under PendingRingtoneType, not under a name matching the field.
			pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		else
			showingOrGettingTrackInfo = false;

		Intent launchIntent = getIntent();
		if (launchIntent != null && savedInstanceState == null)
		{
			// Reading -1 when the extra is absent keeps autoplay off.
			autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// With the manager not loading, an expandable one is loaded or built by the manager
		// service, and a fixed one is built from resources at once. When a playlist already
		// exists, its expandable flag is worked out again only on a fresh start.
		if (!Audio590039_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio590039_track_types,
					R.array.Audio590039_track_files);

			if (playlistExpandable)
			{
				// An expandable playlist gets the refresh menu item.
				needRefreshAction = true;
				// Reload a saved playlist if it's less than a day old, or any saved playlist while a dialog is up
				loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built at once from the four resource arrays and shown
				// immediately, with no service round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio590039/playlist_13";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio590039_track_files,
						R.array.Audio590039_track_titles,
						R.array.Audio590039_track_descriptions,
						R.array.Audio590039_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getCurrentShuffleMode();
				resourceBuilder.repeatMode = getCurrentRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio590039_track_types, R.array.Audio590039_track_files);
			}

			// If the manager is mid-expansion, the spinner is shown until its broadcast arrives.
			if (Audio590039_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Makes the volume keys control music volume while this screen is shown.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * The info view is inflated with each new dialog and kept in trackInfoView for onPrepareDialog
	 * to fill. Both OK and cancel clear showingTrackInfo, so a recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
		case DIALOG_ID_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(Audio590039.this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio590039.this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			}

		case DIALOG_ID_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the running task and discards the dialog, so the next request
				// builds it again and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs after onCreate, so it is where a spinner deferred by startRefreshSpinner actually
	 * starts. The refresh item is kept only when a refresh action is needed; otherwise it is
	 * removed and its field nulled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Get the Refresh menu item
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the metadata task and stopping the blink timer keep either of them from
		// touching views after destruction.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist and otherwise fall through to the superclass. Share prefers the
	 * service's now-playing text plus a remote URI, then this playlist's current track, then the
	 * app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			{
				// The scroll position is saved before expansion replaces the playlist, so
				// refreshPlaylistView can restore it.
				saveListPosition();

				expandPlaylist();

				getEventAction();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;

		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isPrepared() == true)
			{
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem trackItem = audioService.getCurrentItem();
				// A remote item's URI is appended after a space, as describeTrack does.
				if (trackItem != null && trackItem.isRemote() == true)
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += trackItem.uri;
				}
			}
			else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
			{
				// No current track, share the name of the app
				shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio590039.this, appNameResId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled is set back to false, so the superclass also receives the shuffle items
			// after the mode has been applied.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
			}
			break;

		default:
			handled = false;
			break;
		}

		if (handled == false)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and player state are saved on every pause, not only on exit.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For track info, artist, album, year, stream status and description
	 * each show or hide their heading, divider and text together, shown only for non-empty text.
	 * For the progress dialog, it starts the fitting metadata task or removes itself when nothing
	 * is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case DIALOG_ID_TRACK_INFO:
			// Skips filling when the dialog is not meant to be showing or its view was not
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
				break;

			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
			}

			{
				TextView textView;
				View headingView;
				View lineView;

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			{
				TextView textView;
				View headingView;
				View lineView;

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			{
				TextView textView;
				View headingView;
				View lineView;

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			{
				TextView textView;
				View headingView;
				View lineView;

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			{
				TextView textView;
				View headingView;
				View lineView;

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only when there is a description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the view has been laid out.
							scrollView.post(new Runnable()
							{   public void run()
								{   scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_ID_GETTING_TRACK_INFO:
			// The removal is posted, so it runs after showDialog returns.
			if (pendingTrackItem == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}

			if (pendingTrackItem.type.isLiveStream())
			{
				// Live streams take the metadata path; a URI equal to lastHtml skips the fetch.
				final AudioItem item = pendingTrackItem;

				// Get Shoutcast metadata if the URL differs from the last one that failed
				if (isHtmlChanged(item.uri))
				{
					pendingTrackItem = item;

					StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
					{
						@Override
						public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
						{
							showTrackInfo(item, result);
						}
					};

					MetadataTask getMetadataTask = new MetadataTask(listener);
					trackInfoTask = getMetadataTask;
					getMetadataTask.execute(item.uri);
				}
				else
				{
					// Same URI as the last empty result, so the dialog opens at once with no
					// stream data.
					showTrackInfo(item, DownloadResult.empty());
				}
			}
			else
			{
				final AudioItem item = pendingTrackItem;
				pendingTrackItem = item;

				StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
				{
					@Override
					public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
					{
						// Non-live results also carry file tags, which fillTrackInfo consumes.
						trackInfoTags = tags;
						showTrackInfo(item, result);
					}
				};

				if (item.isAsset())
				{
					// For local assets, read the metadata off the file
					AssetInfoTask getMetadataTask = new AssetInfoTask(listener);
					trackInfoTask = getMetadataTask;

					try
					{
						String trackFilename = item.uri;
						// The asset path is the URI, prefixed by the playlist folder when it is
						// set: folder music and URI a.mp3 open music/a.mp3.
						String assetDir = (playlist != null) ? playlist.folder : null;
						String assetPath = trackFilename;
						if (assetDir != null && !"".equals(assetDir))
						{
							assetPath = assetDir + "/" + trackFilename;
						}
						getMetadataTask.execute(getAssets().openFd(assetPath));
					}
					catch (IOException ioe)
					{
						// A missing asset still opens the dialog, with no stream data and no tags.
						ioe.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
					}
				}
				else
				{
					// Other non-live tracks have their metadata read from the URI by a
					// StreamInfoTask.
					StreamInfoTask getMetadataTask = new StreamInfoTask(listener);
					trackInfoTask = getMetadataTask;
					getMetadataTask.execute(item.uri);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the radio item for each current mode. Any shuffle mode other than SEQUENTIAL checks
	 * on, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		// Check the radio button for the current shuffle mode in the shuffle submenu
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				int shuffleModeId = R.id.shuffle_mode_off;

				switch(shuffleMode)
				{
				case SEQUENTIAL:
					shuffleModeId = R.id.shuffle_mode_off;
					break;
				default:
					shuffleModeId = R.id.shuffle_mode_on;
					break;
				}

				item = subMenu.findItem(shuffleModeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Check the radio button for the current repeat mode in the repeat submenu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				int repeatModeId;

				// Default is OFF
				repeatModeId = R.id.repeat_mode_off;

				switch(repeatMode)
				{
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = subMenu.findItem(repeatModeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track comes from pendingItemIndex, which was saved before the request and restored
	 * across recreation. An empty result array, which the system delivers when the request is
	 * interrupted, counts as denied. The pending pair is cleared for every code, including those
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
			break;

		case NOTIFICATION_SOUND_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
			break;

		case ALARM_SOUND_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Only for expandable playlists: an EXPANDED status runs expansion again, SAVED
			// reloads the file if it is under a day old, and other statuses do nothing.
			PlaylistStatus playlistStatus = Audio590039_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Re-expand already expanded playlist
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The scroll offset is read from the live view only
	 * while the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingItemIndex);
	}

	/**
	 * Binds the audio service with a START action, registers the three receivers, binds the cache
	 * service and registers its receiver, then updates the controls. updateSeekBar runs again in
	 * onServiceConnected once the binding completes.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first is still connecting.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			final Intent audioIntent = new Intent("com.SylaTia.audio.action.START",
					null, Audio590039.this, AudioService.class);
			audioIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register AudioService broadcast receiver

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter =
					new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");

			audioServiceIntentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.SylaTia.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneServiceIntentFilter =
					new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");

			ringtoneServiceIntentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter =
					new IntentFilter("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistIntentFilter.addAction("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.SylaTia.Audio590039.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		// The cache binding uses its own pair of flags, so the two services bind and unbind
		// independently.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");

			cacheIntentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		// Before the binding completes audioService may still be null, in which case this shows
		// the no-track state.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters every receiver, so no broadcast reaches the activity
	 * while stopped. Cached views are nulled and the spinner stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save partially-expanded playlist
		if (playlistExpandable && !Audio590039_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding while a bind is only requested also releases the pending connection.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Nulled so the next start looks up the views again.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A real swatch becomes the control panel's background, and the overlay becomes the accent
	 * color, with -1 meaning take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int overlay)
	{
		if (swatch != -1)
		{
			toolbarSwatch = swatch;

			final LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (controlPanel != null)
				controlPanel.setBackgroundColor(toolbarSwatch);
		}

		applyThemeColors(overlay);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's current playlist with the user's modes and hand
	 * playback state to the service. NOT_LOADED falls back to expanding from resources, and an
	 * ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The service check below must run before playlist is replaced, because isSamePlaylist
			// compares the service playlist with the playlist that was shown until now. The repeat
			// and shuffle modes are also read first, so the user's current modes win over whatever
			// the loaded file holds.
			if ("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the service if it isn't playing another playlist
				boolean updateServicePlaylist = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist loadedPlaylist = Audio590039_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the service the new playlist with its track index carried over, unless
					// the service is on an unrelated playlist.
					transferPlaybackState(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// A loaded playlist is written back to the file right away.
					savePlaylistToFile();

					// updateServicePlaylist was computed against the old playlist, so it holds
					// only when a service exists and was idle or on this screen's playlist.
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or expired file is rebuilt by expanding the track resources.
				expandPlaylist();
			}
			else if ("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateServicePlaylist = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist loadedPlaylist = Audio590039_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaybackState(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even if the manager had no playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.SylaTia.Audio590039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.SylaTia.Audio590039.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch(playlistStatus)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Rows show their track's download state, so every cache broadcast redraws the list.
			// A loaded cache is checked against the files on disk. An error shows its message,
			// which the service puts in ERROR_MESSAGE or, for a download, in FILE.
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action))
			{
				// A newly loaded cache is checked against the files on disk.
				startCacheSync();
			}
			else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancels a running cache sync and starts a new one over the current playlist.
	 */
	private void startCacheSync()
	{
		// Cancelling the old task first keeps two syncs from writing cache states at the same
		// time.
		if (cacheTask != null)
			cacheTask.cancel(true);

		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Ignores every broadcast while the service is on another playlist. STATE_CHANGED maps each
	 * playback state onto the buttons, blink, seek bar and title and then redraws rows;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the
	 * message in the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);

				switch (playbackState)
				{
				// Preparing shows pause ahead of playback and resets the bar and time to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				// While paused the current time blinks until the next state change stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; while the service is stopped, any text is blanked
				// unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.SylaTia.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks up to date */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the background thread reads playlist and services
		 * through it.
		 */
		Audio590039 owner;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Walks the playlist and reconciles each cached entry with disk: a downloaded flag with no
		 * file is cleared, and a DOWNLOADED state becomes downloaded when the file exists or NONE
		 * when it does not. With a service, queued tracks are started again when storage is
		 * writable, stale PLAYING or STREAMING states become STOPPED, and the playing track gets
		 * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;

			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.cacheService != null)
			{
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();

				if (owner.audioService != null)
				{
					// Decided once before the loop, so every track is judged against the same
					// service playlist.
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem nowPlayingItem;
					if (playingThisPlaylist)
						nowPlayingItem = owner.audioService.getCurrentItem();
					else
						nowPlayingItem = AudioItem.empty();

					int trackCount = currentPlaylist.size();

					// Cancellation is checked between tracks, so a cancelled task stops at the
					// next one.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null)
						{
							String filename = trackItem.uri;
							// Compared with AudioItem.empty() when another playlist is playing, so
							// no track here counts as playing.
							boolean isPlaying = trackItem.isSameAs(nowPlayingItem);

							if (owner.cacheService.contains(filename))
							{
								// Verify that files we think are downloaded still exist, and that files
								// we think are streaming are still being streamed

								CacheItem cacheItem = owner.cacheService.getItem(filename);
								// A missing file also counts when storage is not readable, so
								// every downloaded flag is cleared while storage is unavailable.
								if (cacheItem.downloaded)
								{
									boolean cacheFileExists = (storageReadable && owner.cacheFileExists(cacheItem.fileName));
									if (!cacheFileExists)
									{
										owner.cacheService.setDownloaded(filename, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = (storageReadable && owner.cacheFileExists(cacheItem.fileName));
									if (cacheFileExists)
										owner.cacheService.setDownloaded(filename, true);
									else
										owner.cacheService.setState(filename, CacheItem.CacheState.NONE);

									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only on writable storage and only for
								// cacheable, non-live tracks.
								if (storageWritable && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
										owner.cacheService.download(trackItem.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(playingThisPlaylist == false || isPlaying == false))
								{
									owner.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The playing track's state is set from the live service, which
							// overrides any state fixed above.
							if (playingThisPlaylist && isPlaying)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
									else
										owner.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null)
						{
							String filename = trackItem.uri;
							if (owner.cacheService.contains(filename))
							{
								CacheItem cacheItem = owner.cacheService.getItem(filename);

								// Without a service only the disk checks run, and continue skips
								// tracks whose state already agrees with disk, so updated is set
								// only for real changes.
								if (cacheItem.downloaded)
								{
									boolean cacheFileExists = (storageReadable && owner.cacheFileExists(cacheItem.fileName));
									if (cacheFileExists)
										continue;
									owner.cacheService.setDownloaded(filename, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									boolean cacheFileExists = (storageReadable && owner.cacheFileExists(cacheItem.fileName));
									if (cacheFileExists)
										owner.cacheService.setDownloaded(filename, true);
									else
										owner.cacheService.setState(filename, CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateUI = (Boolean)result;

			// Runs on the UI thread and redraws rows only when the sync was not cancelled and
			// changed something.
			if (!isCancelled() && updateUI &&
					owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
