/*
 * Runs an audio playlist screen: it shows a playlist in a RecyclerView and turns taps, buttons and
 * menus into commands for a bound AudioService, while a bound AudioCacheService tracks downloads.
 * The playlist is either built in onCreate from resource arrays or loaded and expanded by
 * Audio589603_PlaylistManager, which answers through local broadcasts that replace the shown
 * playlist and hand it to the player service. onStart binds both services and registers the
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters, so service
 * references are checked for null before use. Shuffle and repeat modes are kept in shared
 * preferences and override the playlist's own modes. Setting a track as ringtone, notification or
 * alarm sound walks through a settings permission and a storage permission, keeping the pending
 * request in two fields across dialogs, results and recreation.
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
 * Acts as the adapter's item click and context menu listener, so row taps reach onItemClick and
 * row menus reach onCreateItemContextMenu; its own onClick serves the transport buttons.
 */
public class Audio589603 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onCreate. The receivers are registered on it in onStart and removed in onStop, so
	 * service broadcasts update this screen only while it is started.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last primary swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * True while the track info dialog (id 2) is meant to be up; the dialog's OK and cancel
	 * handlers clear it, and it is saved so a recreated screen knows to refill the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * View inside the track info dialog, inflated by onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	private boolean mRetainingConfig;
	/**
	 * Playlist shown in the list. It stays null until built in onCreate or delivered by a playlist
	 * manager broadcast, and may be replaced by the service's own instance when both are the same
	 * playlist, so code re-reads the field instead of keeping copies.
	 */
	private Playlist playlist;
	/**
	 * Tints for the controls. applyThemeColors replaces both; the shuffle and repeat indicators
	 * use primaryColor for an active mode and secondaryColor for an inactive one.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the row context menu: each entry is added in onCreateItemContextMenu and acted
	 * on in onContextItemSelected only while its flag is set. shareOptionEnabled governs the
	 * toolbar share action instead.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Phase of the paused-time blink: the blink runnable applies it to the current time text and
	 * then flips it.
	 */
	private boolean timeTextVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity, so its posts run on the main thread; used to make dialog and
	 * toast changes from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;

	private int displayRotation = -1;

	/**
	 * -1 until onCreate fills it from AppInfo.getThemeId; passed to AppInfo.getAppName when
	 * building share text.
	 */
	int themeColor = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
	 * on a fresh start, and refreshList or the player connection, whichever first finds both a
	 * playlist and a service, consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Background pass that reconciles cache entries with storage and playback; startCacheSync
	 * cancels any previous one and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Text and scroll offset shown in the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and all are saved and restored with the instance
	 * state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3). A non-null value in the
	 * saved state tells onCreate the screen was recreated in the middle of a fetch.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Tags handed over by the non-stream info listener; showTrackInfo takes them once and clears
	 * the field.
	 */
	private AudioItem trackInfoTags;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty; isNewHtml makes the next
	 * info request for that uri skip the fetch and show an empty result.
	 */
	volatile String lastBadHtml;

	/**
	 * A ringtone request waiting on a permission dialog, the settings screen or a permission
	 * result: pendingRequestCode holds the menu type (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestType holds the playlist position. Both are -1 when nothing waits and are saved
	 * across recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager; the playlist
	 * then comes from load or expand broadcasts instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once a playlist and the player service are both present;
	 * refreshList and the player connection clear it after use.
	 */
	private boolean autoExpandPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver is non-null while registered: onStart creates and registers it, onStop
	 * unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Player service taken from the binder. It is kept after a disconnect and cleared in
	 * onDestroy, so serviceBound, not this field, says whether the connection is live.
	 */
	private AudioService playerService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but onServiceConnected has not yet run, so onStart does
	 * not bind twice and onStop still unbinds a connection that never completed.
	 */
	private boolean bindPending = false;

	/**
	 * Single toast reused by showToast, so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Refresh action, set only when onCreateOptionsMenu keeps it; null otherwise and before the
	 * menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start requested before the refresh item existed; onCreateOptionsMenu
	 * replays it. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Cache service from its binder; null until connected and after a disconnect. Context menu
	 * state checks treat a null service as no download.
	 */
	private AudioCacheService cacheService;
	/**
	 * Same roles as serviceBound and bindPending, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending = false;
	private AdController pendingCacheHolder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589603_activity_title);

		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
			// taking one from the stub.
			musicStub.setInflatedId(-1);

			if (musicStub.inflate() == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields, looked up again by updatePlayPauseButtons if still
		// null; every transport button routes its clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (modeButton != null)
		{
			modeButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without checking it, so the layout must provide this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getThemeId(this);
		}

		// Set when the saved state shows a track info fetch was under way, which changes the
		// maximum age passed to loadPlaylist below.
		boolean returningFromTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState wrote; each key here must match the one written
			// there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null)
			{
				returningFromTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen before the player service connects.
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Restoring the pending ringtone request lets onActivityResult finish it even when
			// this instance was recreated while the settings screen was open.
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestType = savedInstanceState.getInt("PendingRingtoneType", -1);
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not start the same track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoExpandPending = false;

		// When the playlist manager is not already loading, the playlist is either requested from
		// it (expandable tracks) or built here from the resource arrays.
		if (!Audio589603_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio589603_track_types, R.array.Audio589603_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The age limit goes to the manager with the load request: 0 when the track info
				// dialog was showing or being fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000
				// ms, one day.
				loadPlaylist(showingTrackInfo || returningFromTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Non-expandable tracks become a playlist straight from the four resource arrays,
				// with the shuffle and repeat modes already in effect; expandPlaylist sets the
				// same name and id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio589603/playlist_36";

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio589603_track_files,
						R.array.Audio589603_track_titles,
						R.array.Audio589603_track_descriptions,
						R.array.Audio589603_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				// Puts the new playlist in the adapter, and may start an autoplay track if the
				// service is already bound.
				refreshList();
			}
		}
		else
		{
			// Still loading, no sense trying to expand now...

			if (savedInstanceState == null)
			{
				// Both flags take the same value; with saved state they were already restored
				// above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio589603_track_types, R.array.Audio589603_track_files);
			}

			// A running expansion gets its spinner now, or as soon as the menu exists, since
			// startRefreshSpinner records the request when the item is missing.
			if (Audio589603_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Persists the list scroll index, player state and current track before the screen may be
		// stopped or destroyed.
		saveListPosition();

		mRetainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are fetched again on return: EXPANDED runs the expansion
		// again, SAVED reloads the saved file if it is under one day old, and any other status
		// leaves the current list.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio589603_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final int maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// it is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (infoScrollView != null)
			{
				trackInfoScrollY = infoScrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingRequestType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon when enabled and removed from the menu
		// otherwise.
		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for expandable playlists; a spinner requested before the menu
		// existed starts now that the item is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu starts it later. Called when an expansion starts.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action view and drops any start still waiting for the menu, so a
	 * finished or failed expansion never shows a late spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes in effect. Any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry, and a repeat mode outside the three cases
	 * checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();

				MenuItem checkItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int itemId;

				switch (mode)
				{
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem checkItem = repeatMenu.findItem(itemId);

				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// claimed stays false for the shuffle entries and for any id not handled here, so those
		// return super's answer.
		boolean claimed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Always answered with a notice; the list does not move.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				claimed = true;
				break;
			}
			case R.id.stop:
			{
				if (playerService != null)
				{
					// Stop reaches the service as a started-service intent using the action name
					// the service supplies.
					startService(new Intent(playerService.getStopAction(), null, this,
							playerService.getClass()));
				}

				claimed = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes are handled only once a playlist exists; otherwise the item falls
				// through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					claimed = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					claimed = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					claimed = true;
				}

				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so the list returns to it when refreshList
				// shows the expanded playlist.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				claimed = true;
				break;
			}
			// The share text prefers what the service is playing: its now-playing text inside
			// listening_to, plus the item uri for remote items. Without a prepared service it
			// labels the playlist's current track, and as a last resort names the app. For example
			// a prepared service playing "Song" from a local file shares listening_to filled with
			// "Song".
			case R.id.share:
			{
				String runningTitle = "";

				if (playerService != null && playerService.isPrepared())
				{
					String title = playerService.getNowPlayingText();

					// A blank title or the no_track placeholder is not shared.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						runningTitle = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = playerService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (runningTitle.length() > 0)
						{
							runningTitle += " ";
						}

						runningTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					runningTitle = buildTrackLabel(playlist.getCurrentItem());
				}

				if (runningTitle.length() == 0)
				{
					runningTitle = getString(R.string.listening_to, AppInfo.getAppName(this,
							themeColor));
				}

				Intent textMessageIntent = new Intent(Intent.ACTION_SEND);
				textMessageIntent.setType("text/plain");
				textMessageIntent.putExtra(Intent.EXTRA_TEXT, runningTitle);
				startActivity(textMessageIntent);

				claimed = true;
				break;
			}
		}

		return (claimed || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds listening_to around the item's title followed by whichever of artist, album and year
	 * are non-empty, comma-separated in brackets; a remote item also gets its uri after a space.
	 * For example title "Song", artist "A" and album "B" give "Song (A, B)". An item without a
	 * title uses only its uri, and a null item gives an empty label, still wrapped in
	 * listening_to.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String runningTitle = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				runningTitle = title;

				if (hasArtist || hasAlbum || hasYear)
				{
					runningTitle += " (";

					// A comma goes before a part only when something was written before it inside
					// the brackets, which the three branches spell out case by case.
					if (hasArtist)
					{
						runningTitle += artist;

						if (hasAlbum)
						{
							runningTitle += ", " + album;
						}

						if (hasYear)
						{
							runningTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						runningTitle += album;

						if (hasYear)
						{
							runningTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						runningTitle += year;
					}

					runningTitle += ")";
				}

				if (item.isRemote())
				{
					if (runningTitle.length() > 0)
					{
						runningTitle += " ";
					}

					runningTitle += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					runningTitle = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, runningTitle));
	}

	/**
	 * Fills a row's context menu. Each entry's group id names the action and its item id is the
	 * row position, which onContextItemSelected reads back; an invalid position or a missing
	 * playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int menuIndex)
	{
		if (playlist == null || !playlist.isValidIndex(menuIndex)) return;

		AudioItem item = playlist.getItem(menuIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info (group 6) is offered only when the row has an item.
			menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone (group 1) needs telephony; notification (2), alarm (3) and share (4) depend
		// only on their flags.
		if (ringtoneMenuEnabled && hasPhoneService())
		{
			menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
		{
			menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
		}

		// A remote file can be downloaded (and played), its running download cancelled and its
		// downloaded copy deleted.
		if (item != null && item.isCacheable() && !item.type.isLiveStream())
		{
			// Without a bound cache service the state counts as NONE and isDownloaded is not
			// asked, so the two download entries are offered.
			CacheItem.CacheState cacheState = cacheService != null ?
					cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

			if (cacheState == CacheItem.CacheState.QUEUED ||
					cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, menuIndex, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheService != null && cacheService.isDownloaded(item.uri))
			{
				menu.add(19, menuIndex, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(11, menuIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, menuIndex, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean claimed = true;
		// The item id carries the playlist position and the group id carries the action, as set in
		// onCreateItemContextMenu. An id of -1 has no position and goes to super.
		final int position = item.getItemId();

		if (position != -1)
		{
			// Groups 11, 12, 13 and 19 are the download entries of onCreateItemContextMenu. Groups
			// 14 to 18 are not added there and are handled for any menu item carrying those ids.
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						// Setting a sound first needs permission to write system settings; without
						// it the user is sent to the settings screen and onActivityResult resumes
						// the request. The storage step then runs with the same type and position.
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4:
				{
					// Shares the same label as buildTrackLabel gives, but for the selected row
					// instead of the current track.
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						String trackDetails;

						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);

							if (trackItem != null)
							{
								trackDetails = buildTrackLabel(trackItem);

								if (trackDetails.length() == 0)
								{
									trackDetails = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) startActivity(shareIntent);
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							// Stored before showDialog(3) because onPrepareDialog reads it to
							// start the info fetch.
							gettingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}

					break;
				}
				case 14:
				case 15:
				{
					// Groups 14 and 15 play the row, the same as a tap on it.
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
						{
							// Without a bound cache service the download is requested by a
							// started-service intent with AUTOPLAY false; otherwise the service is
							// called directly.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent(
										"com.SylaTia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.SylaTia.extra.FROM_URI",
										trackItem.uri);

								cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY",
										false);

								startService(cacheIntent);
							}
							else
							{
								cacheService.download(trackItem.uri);
							}
						}
					}

					break;
				}
				// Download-and-play builds a PLAY intent for this row and playlist, wraps it in a
				// PendingIntent and gives it to the cache service, either through download with
				// that PendingIntent or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent with
				// AUTOPLAY true.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
						{
							// A fresh request code per PendingIntent matters because
							// PendingIntent.getService treats intents that differ only in extras
							// as the same and, with flags 0, would return an earlier one carrying
							// the old track index.
							int requestCode = IdGenerator.next();

							Playlist cachePlaylist = playlist;
							String cacheTitle = trackItem.title;

							Intent cacheIntent = new Intent(
									"com.SylaTia.audio.action.PLAY", null,
									this, AudioService.class);

							cacheIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
									position);

							cacheIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

							if (cachePlaylist != null)
							{
								cacheIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID",
										cachePlaylist.id);
							}

							cacheIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
									Audio589603_PlaylistManager.getActionPrefix());

							if (cacheTitle != null && !cacheTitle.isEmpty())
							{
								cacheIntent.putExtra("com.SylaTia.extra.TITLE",
										cacheTitle);
							}

							// The playlist load request travels inside the play intent as its own
							// PendingIntent, with its own fresh request code.
							Intent loadActionIntent = Audio589603_PlaylistManager
									.createLoadIntent(this, "Audio589603_playlist.json");

							cacheIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadActionIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(
									this, requestCode, cacheIntent, 0);

							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(trackItem.uri, false, true,
											pendingIntent);
								}
								else
								{
									Intent serviceIntent = new Intent(
											"com.SylaTia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);

									serviceIntent.putExtra(
											"com.SylaTia.extra.FROM_URI",
											trackItem.uri);

									serviceIntent.putExtra(
											"com.SylaTia.extra.AUTOPLAY",
											true);

									serviceIntent.putExtra(
											"com.SylaTia.extra.AUTOPLAY_INTENT",
											pendingIntent);

									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 13:
				{
					// Cancelling needs the bound service; without it the entry does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							cacheService.cancelDownload(trackItem.uri);
						}
					}

					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							// Delete follows the same pattern as download: a started-service
							// intent when unbound, a direct call when bound.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent(
										"com.SylaTia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra(
										"com.SylaTia.extra.FROM_URI",
										trackItem.uri);

								startService(cacheIntent);
							}
							else
							{
								cacheService.delete(trackItem.uri);
							}
						}
					}

					break;
				}
				case 18:
				{
					// Restart from the start: if the row is the service's current track in this
					// playlist, the player seeks to 0 and its cached position is reset; for any
					// other row only the cached position is reset, which needs the cache service.
					// Rows are redrawn only when something changed.
					if (playerService != null && playlist != null)
					{
						boolean isThis = playlist.isSamePlaylist(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
						boolean changed = false;

						if (isThis)
						{
							playerService.retryCount = 0;
							playerService.setAutoResume(false);
							playerService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUri(position), 0);
							}

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 16:
				{
					// Pause (16) and stop (17) act only when the row is the service's current
					// track in this playlist; retries and auto-resume are cleared first.
					if (playerService != null && playlist != null)
					{
						boolean isThis = playlist.isSamePlaylist(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);

						if (isThis)
						{
							playerService.retryCount = 0;
							playerService.setAutoResume(false);

							startService(new Intent(playerService.getPauseAction(), null, this,
									playerService.getClass()));
						}
					}

					break;
				}
				case 17:
				{
					if (playerService != null && playlist != null)
					{
						boolean isThis = playlist.isSamePlaylist(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);

						if (isThis)
						{
							playerService.retryCount = 0;
							playerService.setAutoResume(false);

							startService(new Intent(playerService.getStopAction(), null, this,
									playerService.getClass()));
						}
					}

					break;
				}
				default:
				{
					claimed = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			claimed = super.onContextItemSelected(item);
		}

		return (claimed);
	}

	/**
	 * Builds the two managed dialogs: id 2 shows the track info view, id 3 is an indeterminate
	 * progress dialog shown while the info is fetched. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Either way out of the info dialog clears showingTrackInfo, so a
								// recreated screen does not bring it back.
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
						}).create();

				break;
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the managed
						// dialog; clearing gettingTrackInfoItem keeps a recreated screen from
						// treating the fetch as still running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							gettingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	/**
	 * Runs on each showDialog. For id 2 it copies the trackInfo fields into the view; for id 3 it
	 * starts the fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream status, description) has a heading, a
				// rule and a text view, shown only when its text is non-empty and hidden
				// otherwise, so no section is left over from an earlier track.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						// An empty title shows the track_has_no_title text instead.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.VISIBLE);
						}

						if (artistRule != null)
						{
							artistRule.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.GONE);
						}

						if (artistRule != null)
						{
							artistRule.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.VISIBLE);
						}

						if (albumRule != null)
						{
							albumRule.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.GONE);
						}

						if (albumRule != null)
						{
							albumRule.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.VISIBLE);
						}

						if (yearRule != null)
						{
							yearRule.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.GONE);
						}

						if (yearRule != null)
						{
							yearRule.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.VISIBLE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.GONE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.VISIBLE);
						}

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling at once could be clamped to the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.GONE);
						}

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			case 3:
			{
				// Copied to a final local so the listeners below keep the item after
				// gettingTrackInfoItem is cleared.
				final AudioItem item = gettingTrackInfoItem;

				if (item != null)
				{
					// Live streams fetch server metadata with a MetadataTask unless this uri's
					// last fetch came back empty, in which case the dialog opens at once with an
					// empty result.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;

							StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
							{
								@Override
								public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
								{
									// Stream tags are not kept; only the download result is shown.
									showTrackInfo(item, result);
								}
							};

							MetadataTask task;
							trackInfoTask = task = new MetadataTask(listener);
							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;

						StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
							{
								trackInfoTags = tags;
								showTrackInfo(item, result);
							}
						};

						// Files fetch their tags: assets through an AssetInfoTask on an opened
						// file descriptor, anything else through a StreamInfoTask on the uri.
						if (item.isAsset())
						{
							AssetInfoTask task;
							trackInfoTask = task = new AssetInfoTask(listener);

							try
							{
								String uri = item.uri;
								// Asset paths are relative to the playlist folder. For example,
								// folder "audio" and uri "a.mp3" open "audio/a.mp3". Without a
								// playlist the uri is opened as it is.
								String basePath = (playlist != null) ? playlist.folder : null;

								if (basePath != null && !"".equals(basePath))
								{
									uri = basePath + "/" + uri;
								}

								// openFd throws for an asset stored compressed as well as for a
								// missing one; both end in the catch below.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfoItem = null;

								// The dialog removal and error toast are posted so they run after
								// the current showDialog call has finished.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											Toast.makeText(Audio589603.this,
													R.string.error_getting_track_info,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task;
							trackInfoTask = task = new StreamInfoTask(listener);
							task.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
				{
					// With no item to fetch, the progress dialog is dismissed the same way.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);

							Toast.makeText(Audio589603.this,
									R.string.error_getting_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}

				break;
			}
		}
	}

	/**
	 * Binds both services and registers the receivers; onStop undoes each step. The player is
	 * bound with a START action and player type 0.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent intent = new Intent("com.SylaTia.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			cacheBindPending = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Filters use the default category and are registered on the local broadcast manager, so
		// only broadcasts sent through it within this app arrive.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			filter.addAction("com.SylaTia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio589603.AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio589603.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SylaTia.Audio589603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio589603.PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Audio589603.AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// The service is usually not connected yet, so this first shows the stopped state;
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio589603_activity_title));
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop, unless the manager is already saving.
		if (playlistExpandable && !Audio589603_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is valid for a bind still pending, because bindService has already
		// registered the connection; both flags are reset so onStart binds again.
		if (serviceBound || bindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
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

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping the cached views makes later updates look them up again; a null seekBar also
		// ends the progressUpdater loop.
		titleView = null;
		seekBar = null;

		// Also discards a spinner request still waiting for the menu.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info fetch and stops the time blink before the screen goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		playerService = null;
		blinkController.stop();

		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the service this playlist and starts the current track, or track 0
			// without a playlist.
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.retryCount = 0;

				Intent intent = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());

				intent.putExtra("com.SylaTia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (playerService != null)
			{
				startService(new Intent(playerService.getPauseAction(), null, this,
						playerService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (playerService != null)
			{
				startService(new Intent(playerService.getStopAction(), null, this,
						playerService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn to show it.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(playerService.getPreviousAction(), null, this,
						playerService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(playerService.getNextAction(), null, this,
						playerService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getEffectiveShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getEffectiveRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while
			// ONE_TRACK is in effect turns on ALL_TRACKS.
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary swatch; the accent color is still applied.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes position current in the local playlist and, when the adapter has an item there and the
	 * service is known, hands the service this playlist and sends a PLAY intent for that index.
	 * Without a service only the local index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.retryCount = 0;
			playerService.setAutoResume(false);

			Intent intent = new Intent(playerService.getPlayAction(), null, this,
					playerService.getClass());

			intent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view forces the next title update to look it up again.
			titleView = null;

			// If the connection is gone, the same PLAY intent is used to bind again and
			// onServiceConnected refreshes the screen; otherwise the screen is refreshed now.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a playlist and save it to the
	 * JSON file afterwards. An empty playlist with this screen's name, id and modes is stored in
	 * the manager first; the result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.SylaTia.Audio589603.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589603_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio589603/playlist_36";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.id = getClass().getName();

		// Set before the intent is sent, because startService returns before the manager handles
		// the request.
		Audio589603_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio589603_track_files);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio589603_track_titles);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio589603_track_descriptions);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio589603_track_types);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589603_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Stores the shown playlist in the manager's current slot, then asks the manager to write it
	 * to the JSON file; the slot is set first because startService returns at once.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.SylaTia.Audio589603.PlaylistManager.action.SAVE", null,
				this, Audio589603_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589603_playlist.json");
		Audio589603_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON playlist under the given age limit; the answer comes
	 * back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("com.SylaTia.Audio589603.PlaylistManager.action.LOAD", null,
				this, Audio589603_PlaylistManager.class);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589603_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	/**
	 * Records the title in statusText even when the view is missing, and caches the title view on
	 * first use.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Names a RingtoneManager type for messages: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
	 * TYPE_ALARM 4. Callers pass these constants, not the menu's 1 to 3, and any other value
	 * throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		int textResId;

		switch (soundType)
		{
			case 1:
			{
				textResId =  R.string.ringtone;
				break;
			}
			case 2:
			{
				textResId =  R.string.notification_sound;
				break;
			}
			case 4:
			{
				textResId =  R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return (getString(textResId));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. The result code is
		// not used: permission is checked again, and if granted the saved request moves on to the
		// storage step; if not, it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestType != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// The request code is the menu sound type given to requestPermissions, so 1, 2 and 3 map
		// to ringtone, notification and alarm, and the position comes from pendingRequestType. For
		// example an alarm request on row 5 arrives as code 3 and sets row 5 with TYPE_ALARM. The
		// pending request is cleared whatever the outcome.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Second step of setting a sound: remembers the request, and with storage write permission
	 * already granted sets the sound at once and clears it. Otherwise it asks for the permission,
	 * first showing an explanation when the platform says one is due; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSet(int soundType, int itemPosition)
	{
		pendingRequestCode = soundType;
		pendingRequestType = itemPosition;

		final int checkPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		final boolean canWrite = checkPermission == PackageManager.PERMISSION_GRANTED;

		if (!canWrite)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The permission request code is the pending sound type, so
								// onRequestPermissionsResult can map it back.
								ActivityCompat.requestPermissions(Audio589603.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining or cancelling the explanation drops the pending
								// request.
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						onClickListener,
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
		else
		{
			// Menu types 1, 2 and 3 map to RingtoneManager types; other values do nothing.
			switch (soundType)
			{
				case 1:
				{
					setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * First step when system settings cannot be written: remembers the request and explains why.
	 * OK opens the system's write-settings screen for this package with request code 50, which
	 * onActivityResult picks up; cancel or back drops the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemPosition)
	{
		pendingRequestCode = soundType;
		pendingRequestType = itemPosition;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.SylaTia"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				onClickListener,
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Hands the item at index to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type, after checking that external storage is mounted, the index holds an
	 * item and it is not a live stream. A ringtone also needs telephony; notification and alarm
	 * sounds do not. Each failed check shows a toast instead.
	 */
	private void setAsRingtoneOrSound(final int index, final int soundType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops the paused-time blink and leaves the time visible; does nothing until the time view
	 * has been looked up.
	 */
	private void resetTimeBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The runnable shows or hides the current time on each tick and flips timeTextVisible, making
	 * the time blink while paused; it is started on pause and stopped by resetTimeBlink and
	 * onDestroy.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);

				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * On connect it stores the service, refreshes the screen, reconciles playlists, plays any
	 * pending autoplay track and updates the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			playerService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A service already paused on this playlist makes the time blink straight away.
			if (playerService != null && isPlayingCurrentPlaylist() &&
					playerService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && playerService != null)
			{
				Playlist servicePlaylist = playerService.getPlaylist();

				// If the service holds a non-empty copy of the same playlist, this screen adopts
				// the service's instance, so both share its order and current index; if the
				// service has none or an empty one, it receives this screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						playerService.retryCount = 0;
						playerService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					playerService.setAutoResume(false);
				}

				// An autoplay index from the intent wins over autoExpandPending; either is
				// consumed once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoExpandPending = false;
				}
				else if (autoExpandPending)
				{
					playTrack(0);
					autoExpandPending = false;
				}
			}

			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; playerService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connect it loads the shared cache file, opens this screen's own one, hands the service to
	 * the adapter so rows can show download state, and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
										IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.loadCache("audio_cache.dat");

			cacheService.openCache("Audio589603_cache.dat");

			if (recyclerView.getAdapter() != null)
			{
				((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The disconnect clears the reference, so context menu state checks fall back to NONE
			// until it reconnects.
			cacheBound = false;
			cacheService = null;
			pendingCacheHolder = null;
		}
	};

	/**
	 * SEQUENTIAL, and any mode outside the two cases, redraws the shuffle icon in secondaryColor;
	 * SHUFFLE only switches the tint to primaryColor and keeps the current image.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
	 * primaryColor; OFF and any other mode show the plain icon in secondaryColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					// This call replaces the filter set just above, so the icon ends up in
					// primaryColor.
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Moves the seek bar and time text to the service position, then reposts itself 1000 ms later
	 * while the service is playing. The loop stops when playback stops, when onStop drops the seek
	 * bar, or without a service; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					int position = playerService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks up the time view on first use and caches it; does nothing if the layout has none.
	 */
	private void setCurrentTimeText(String text)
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

	/**
	 * Same lazy lookup and caching for the total time view.
	 */
	private void setTotalTimeText(String text)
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
	 * Brings the controls in line with the service. When the service holds this playlist it
	 * enables the seek bar; if a track is prepared it sets the range to the duration, the
	 * position, both times and a title when none is shown, and starts the one-second updates while
	 * playing. Otherwise the controls reset to a disabled bar, 0:00 times, the no_track title and
	 * redrawn rows.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up afresh on each call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (playerService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (playerService.isPrepared())
				{
					seekBar.setMax(playerService.getDuration());

					// A title is taken from the service only when none or the placeholder is
					// showing, so a title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(playerService.getNowPlayingText());
					}

					int position = playerService.getCurrentPosition();
					String currentText;

					if (position != -1)
					{
						seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentText = "0:00";
					}

					setCurrentTimeText(currentText);

					int duration = playerService.getDuration();
					// A duration of -1 shows 0:00.
					String totalText = duration != -1 ?
							TimeFormatter.format(duration) : "0:00";

					setTotalTimeText(totalText);

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// Only drags by the user seek, and only when the service holds this
						// playlist; setProgress calls arrive with fromUser false and change
						// nothing here.
						if (fromUser && playerService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								playerService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean isPlaying = playerService.isPlaying();

				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows pause while playing and play otherwise; playing counts only when the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whatever its playback
	 * state; false without a service or playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (playerService != null && playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist()));
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity
	 * preferences that saveListPosition uses.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.SylaTia.AudioActivity",
				Context.MODE_PRIVATE));
	}

	/**
	 * Applies mode to this screen's playlist and to the service's, updates the indicator, stores
	 * the name under PLAYLIST_MODE and shows the optional toast. Switching to SHUFFLE shuffles
	 * this playlist, and shuffles the service's only if its order then differs, so a shared
	 * instance or an already matching copy is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist _playlist = playlist;

		if (_playlist != null)
		{
			_playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				_playlist.shuffle();
			}
		}

		Playlist _servicePlaylist = playerService != null ? playerService.getPlaylist() : null;

		if (_servicePlaylist != null)
		{
			_servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (_playlist == null || !_servicePlaylist.hasSameOrder(_playlist))
				{
					_servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service and this playlist, updates the indicator, stores the
	 * name under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (playerService != null)
		{
			playerService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	/**
	 * The stored mode comes first. loadShuffleMode returns SEQUENTIAL when nothing is stored and
	 * null only without preferences, so the playlist, service and default fallbacks apply only in
	 * that case.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Same order as getEffectiveShuffleMode, with OFF as the stored default and the final
	 * fallback.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	/**
	 * Enum valueOf throws IllegalArgumentException for a name that is not a constant, so only
	 * names written by setShuffleMode belong under this key.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return (mode);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return (mode);
	}

	/**
	 * Shows the current playlist: creates the adapter on first use with the cache service, which
	 * may still be null and is passed again on connect, or swaps the playlist into the existing
	 * adapter. It then restores the saved scroll index and, with both a playlist and a service,
	 * handles a pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio589603));
			((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isThis = playlist.isSamePlaylist(playerService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it never cuts into playback of this list. autoPlayTrack is consumed either
				// way: with track 2 pending and the service paused on this playlist, nothing plays
				// and the field becomes -1.
				if (playerService.isStopped() ||
						(playerService.isPaused() && !isThis))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoExpandPending)
			{
				boolean isThis = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() ||
						(playerService.isPaused() && !isThis))
				{
					playTrack(0);
				}
			}
			else return;

			autoExpandPending = false;
		}
	}

	/**
	 * Stores the first fully visible row under listIndex, or 0 when none is fully visible
	 * (NO_POSITION), along with the playlist's player state name and current index, in this
	 * activity's private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (completelyVisibleIndex == RecyclerView.NO_POSITION)
			{
				completelyVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", completelyVisibleIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved listIndex, 0 by default.
	 */
	private void restoreListPosition()
	{
		int completelyVisibleIndex;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			completelyVisibleIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(completelyVisibleIndex);
			}
		}
	}

	// Hands the loaded playlist to the player service, keeping its current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (playerService != null && newPlaylist != null)
		{
			Playlist principalPlaylist = playerService.getPlaylist();

			if (principalPlaylist != null)
			{
				Playlist.sync();

				// Both callers set playlist to newPlaylist first, so this compares the service's
				// list with the new one; a list that is not the same playlist leaves the service
				// alone.
				if (!principalPlaylist.matches(playlist))
				{
					if (!principalPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by uri, giving -1 if absent. For example, if the service sits
					// at index 3 but plays a track found at 5 in the new list, newPlaylist becomes
					// current at 5.
					int index = principalPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(principalPlaylist
							.getItem(index), playerService.getCurrentItem()))
					{
						AudioItem item = playerService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else index = -1;
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state.
				newPlaylist.playerState = playerService.getState();
			}

			playerService.setPlaylist(newPlaylist);
			playerService.retryCount = 0;
		}
	}

	/**
	 * Updates the controls from player broadcasts; each broadcast is ignored while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
				{
					String playbackState = intent.getStringExtra("com.SylaTia.extra.STATE");
					intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

					// Preparing shows the new title and the pause button with time reset; Playing
					// refreshes everything; Paused starts the time blink; Stopped resets bar and
					// time and blanks a real title. Rows are redrawn after every state change.
					switch (AudioService.PlaybackState.valueOf(playbackState))
					{
						case Preparing:
						{
							if (playerService != null)
							{
								setTrackTitle(playerService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							resetTimeBlink();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							break;
						}
						case Playing:
						{
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							resetTimeBlink();
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);

							if (blinkController != null)
							{
								blinkController.start();
							}

							break;
						}
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							resetTimeBlink();

							if (statusText != null && !statusText.equals(
									getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}
						default:
						{
							break;
						}
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekTo = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.format(seekTo));
					}
				}
				else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track; text arriving while the service is stopped and a
					// real title is showing blanks the title instead.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (playerService != null &&
							playerService.getState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}

					setTrackTitle(text);
				}
				else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.SylaTia.broadcast.ERROR".equals(action))
				{
					// An error replaces the title with its message.
					String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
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
				startCacheSync();
			}
			else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast(errorMessage != null ? errorMessage :
						intent.getStringExtra("com.SylaTia.extra.FILE"));
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A running sync is cancelled and a new one started over the current playlist.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		// The task reads its activity through this field, so it is set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache entry with storage
	 * and, when the player service is known, with playback. It returns whether anything changed,
	 * and onPostExecute redraws the rows only then and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio589603 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();

				if (activity.playerService != null)
				{
					// isThis says whether the service holds this playlist; if not, currentItem is
					// AudioItem.empty() and the playing-state marks below are skipped.
					boolean isThis = currentPlaylist.isSamePlaylist(activity.playerService
							.getPlaylist());

					AudioItem currentItem = isThis ? activity.playerService.getCurrentItem() :
							AudioItem.empty();

					final int size = currentPlaylist.size();

					// isCancelled is checked for each item, so cancel(true) stops the pass between
					// items.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// Downloaded entries lose the flag when storage is unreadable or their
							// file is missing. A DOWNLOADED entry is flagged only when storage is
							// readable with its file present, and otherwise falls back to NONE.
							if (cacheItem.downloaded)
							{
								if (!storageReadable || !activity.isCachedFileValid(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageReadable && activity.isCachedFileValid(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads start only on writable storage. A PLAYING or STREAMING
							// mark on any track other than the service's current one becomes STOPPED.
							if (storageWritable && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isThis || !isCurrent))
							{
								activity.cacheService.setState(uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track in this playlist is marked STREAMING or
						// PLAYING while playing and PAUSED while paused; other states leave its
						// mark unchanged.
						if (isThis && isCurrent)
						{
							if (activity.playerService.isPlaying())
							{
								if (activity.playerService.isStreaming())
								{
									activity.cacheService.setState(uri,
											CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.playerService.isPaused())
							{
								activity.cacheService.setState(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the downloaded flags and DOWNLOADED states are
					// reconciled, as in the loop above.
					final int size = currentPlaylist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item == null) continue;

						String uri = item.uri;

						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.downloaded)
							{
								if (!storageReadable || !activity.isCachedFileValid(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageReadable && activity.isCachedFileValid(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return (changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a boxed boolean whenever it completes, so the cast holds.
			boolean changed = (Boolean)result;

			if (!this.isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Receives the success and error broadcasts of SetRingtoneService; neither changes the screen.
	 */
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
	 * Applies playlist manager results: a loaded or expanded playlist replaces the shown one with
	 * the stored modes and is handed to the service; a failed load falls back to expanding; an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isThis is taken before the playlist is replaced, from the one shown until now.
				boolean isThis = !(playerService == null ||
						(playerService.getPlaylist() != null &&
								!playerService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio589603_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// The loaded list is saved again right away, with the modes just applied.
					savePlaylist();

					if (isThis)
					{
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (playerService != null && isPlayingCurrentPlaylist() &&
							playerService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}
			else if ("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isThis = !(playerService == null ||
						(playerService.getPlaylist() != null &&
								!playerService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio589603_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (isThis)
					{
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.SylaTia.Audio589603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.SylaTia.Audio589603.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only ERROR_EXPANDING needs action here: its spinner is stopped.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Below API level M writing system settings needs no runtime grant; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager counts
	 * as having phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;

		final TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE)
			{
				hasService = false;
			}
		}

		return (hasService);
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	/**
	 * True when the cache service is bound and path names an existing file under its directory; a
	 * null or empty path counts as invalid.
	 */
	private boolean isCachedFileValid(String path)
	{
		return (cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getDirectory(), path).exists());
	}

	/**
	 * -1 means take the primary color from the toolbar theme; if that theme attribute is not set,
	 * primaryColor keeps its value. Any other value becomes the primary color. The secondary color
	 * is derived from the toolbar theme and the primary, or equals the primary without that theme.
	 * Transport buttons and times take the primary tint, shuffle and repeat the secondary.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						toolbarThemeId));

				primaryColor = defaultColor;
			}
		}
		else
		{
			primaryColor = defaultColor;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
					toolbarThemeId), primaryColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleLabel = (TextView)findViewById(R.id.track_title);

		if (titleLabel != null)
		{
			titleLabel.setTextColor(primaryColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);

		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);

		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * False for a null uri or for the uri whose last metadata fetch came back empty.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Ends a fetch: clears the task state and takes the pending tags at once, then on the main
	 * thread removes the progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		final AudioItem tags = trackInfoTags;
		trackInfoTags = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// A result counts as non-empty when it is not the DownloadResult.empty()
					// reference. The song title goes under the item title after a blank line:
					// "Radio" with song "Tune" gives "Radio", two line separators, "Tune"; an
					// empty song title leaves only the item title. The status block lists online
					// or offline state, current and unique listeners, peak, maximum and bitrate,
					// one line each.
					if (result != null && result != DownloadResult.empty())
					{
						String ls = System.getProperty("line.separator");
						String title = result.getSongTitle();

						trackInfoTitle = title.length() > 0 ?
								item.title + ls + ls + title : item.title;
						trackInfoShoutcast = getString(result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								ls + getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners),
										Integer.valueOf(result.uniqueListeners)) +
								ls + getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners)) +
								ls + getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners)) +
								ls + getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year come from the file's tags, or are cleared, so that
					// values from an earlier track never show. The scroll position restarts at 0.
					trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
					trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A live stream whose fetch came back empty is remembered, so the next request
					// for it skips the fetch.
					if ((result == null || result == DownloadResult.empty()) &&
							item.type.isLiveStream() && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * OK and cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
}
