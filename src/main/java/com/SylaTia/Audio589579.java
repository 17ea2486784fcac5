/*
 * Shows one audio playlist in a list under a player panel, and drives playback through a bound
 * AudioService and track downloads through a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves the playlist, cancels the cache
 * sync, unbinds the services and unregisters the receivers. The playlist is either built at once
 * from resource arrays or loaded and expanded by the playlist manager service, whose results come
 * back as broadcasts. The activity and the audio service each hold a playlist, and isSamePlaylist
 * decides whether the controls act on what the service plays. Long-pressing a row offers sound
 * settings, sharing, a track info dialog and download actions, all dispatched by menu group id.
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

public class Audio589579 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These five flags start true and are private, so only this class can turn off the matching
	 * long-press entries or the toolbar share action.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;

	/**
	 * Obtained in onCreate. All four receivers register through it in onStart, so they get only
	 * broadcasts sent inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Stays null until onCreateOptionsMenu finds a refresh item. While it is null,
	 * startRefreshAnimation only records progressWhenReady so the spinner can start once the menu
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the audio service connects and cleared in onDestroy. Most methods null-check it,
	 * and isPlayingPlaylist further tells whether the service is playing this activity's playlist.
	 */
	private AudioService audioService;
	private AdController infoCallback;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True while the track info dialog (id 2) is up. Its OK button and cancel clear it, it is kept
	 * across recreation, and while it is true restoreState asks for a playlist load with a maximum
	 * age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
	 * it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean refreshPending;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides between loading through the manager and building the playlist directly, and it
	 * enables the refresh action.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean retainingConfig;
	private SeekBar seekBar;
	/**
	 * serviceBound and bindRequested together keep onStart from binding twice. onStop unbinds when
	 * either is set, because a bind that was requested but has not connected yet must also be
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is saved across recreation so the
	 * fetch can restart, and showTrackInfo or a cancel clears it.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * ID3-style tags handed over by a non-live info task. showTrackInfo takes them once and clears
	 * the field.
	 */
	private AudioItem pendingTags;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * On connect the UI is refreshed first, then the activity's and the service's playlists are
	 * reconciled, then any pending autoplay runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Nothing in the shown code guarantees that get() returns a service, so every use
			// below checks audioService for null.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Redraws the seek bar, times and buttons from the service's state before the playlist
			// is reconciled.
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist())
			{
				// A service found paused on this playlist makes the current time blink, just as a
				// Paused broadcast does.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null) blinker.start();
				}
			}

			// Three cases. If the service has no playlist or an empty one, it gets this activity's
			// playlist. If it plays the same playlist, the activity adopts the service's instance
			// so the current index and shuffle order match what is heard, and the adapter is
			// pointed at it. If it plays a different playlist, that playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist == null || service_playlist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(service_playlist))
				{
					playlist = service_playlist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(service_playlist);
				}

				// An autoplay request wins over refreshPending. Both are cleared here so
				// refreshPlaylistView does not start the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are drawn from the saved preferences first, then from the playlist or
			// service, through getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * On connect the cache files are loaded and opened, the adapter gets the service so rows can
	 * show download states, and a cache sync runs over the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio589579_cache.dat");
			// refreshPlaylistView also hands the service to a newly created adapter, so rows get
			// it whichever of the two happens later.
			if (recyclerView.getAdapter() != null) ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
			infoCallback = null;
		}
	};

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
		 * service fields directly from the worker thread.
		 */
		Audio589579 activity;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			// Becomes true whenever a cache record is rewritten. onPostExecute redraws the list
			// only in that case.
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Storage state is read once per run, not once per item.
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();

				if (activity.audioService != null)
				{
					// The current item counts only when the service is playing this playlist.
					// Otherwise AudioItem.empty() stands in, so the isSameAs test below matches no
					// row.
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = currentPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked per row, so a cancel from startCacheSync or onStop stops the
						// loop between rows.
						if (isCancelled()) break;

						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem == null) continue;

						String uri = playlistItem.uri;
						boolean isCurrentItem = playlistItem.isSameAs(currentItem);

						if (activity.cacheService.contains(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);

							// Example: a record flagged downloaded whose file has been removed
							// from the cache directory has its flag set back to false, and the row
							// then redraws as not cached.
							if (item.downloaded)
							{
								// A cached flag survives only while storage is readable and the
								// cached file still exists. Otherwise the record drops back to not
								// cached.
								if (! storageReadable || ! activity.isCachedFilePresent(item.fileName))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// The state says DOWNLOADED but the flag is unset. The flag is set
								// if the file is on readable storage, otherwise the state is reset
								// to NONE. Either way the record changed.
								if (storageReadable && activity.isCachedFilePresent(item.fileName))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Read from the record fetched at the top of this row, before the
							// updates above.
							CacheItem.CacheState state = item.state;

							// Queued items start downloading only when storage is writable, and
							// only for remote tracks that are not live streams.
							if (storageWritable && state == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isRemote() && ! playlistItem.type.isLiveStream())
								{
									activity.cacheService.download(playlistItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// Any row other than the service's current row loses a PLAYING or
								// STREAMING mark and becomes STOPPED, so only the current row
								// keeps a playing mark.
								if (! playingThisPlaylist || ! isCurrentItem)
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row mirrors the service. Example: a remote track being
						// streamed gets STREAMING, the same track playing from a file gets
						// PLAYING, and a paused one gets PAUSED. A stopped service leaves the
						// row's state as it was.
						if (playingThisPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else  // No audio service
				{
					// Without an audio service only the downloaded flags are checked against the
					// files. No playback marks are set and no queued downloads are started.
					final int count = currentPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem == null) continue;

						String uri = playlistItem.uri;

						if (activity.cacheService.contains(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);

							if (item.downloaded)
							{
								if (! storageReadable || ! activity.isCachedFilePresent(item.fileName))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageReadable && activity.isCachedFilePresent(item.fileName))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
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

			// The boolean is boxed to Boolean for onPostExecute, which unboxes it.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled run never redraws, even when it changed records before it stopped.
			if (! isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Cancels a running cache sync and starts a new one over the current playlist.
	 */
	private void startCacheSync()
	{
		// Only one sync runs at a time: the previous task is interrupted and dropped before a new
		// one starts with this activity attached.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Each time the controller runs this runnable, the current time view flips between visible and
	 * invisible. stopBlink stops it and forces the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables such as
	 * those in showTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Moves the seek bar and current time to the service's position, then posts itself again after
	 * 1000 ms while the service is playing. It stops by itself once playback stops, and
	 * refreshPlaybackUi starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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

					// Delay next update if still playing
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when a service exists, a playlist is loaded, and the service's playlist is the
	 * same playlist. Playback controls and service broadcasts are acted on only then.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The name is relative to the cache service's directory. A null or empty name, or no bound
	 * cache service, gives false.
	 */
	private boolean isCachedFilePresent(String name)
	{
		return (cacheService != null && name != null && name.length() > 0 && new File(cacheService.getDirectory(), name).exists());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group ids used here (1 to 4, 6, 11 to 13 and 19) are the ones
	 * onContextItemSelected dispatches on, and the row position travels as the item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position leaves the menu empty.
		if (playlist == null || ! playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);

		// A row whose item is null still gets the sound and share entries under a generic header,
		// but no track info entry.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone radio.
		if (ringtoneAllowed && isCellularAvailable())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// A remote file can be downloaded (and played), its running download cancelled and its
		// downloaded copy deleted.
		if (item != null && item.isRemote() && ! item.type.isLiveStream())
		{
			// Without a cache service the state counts as NONE, so the row offers
			// download-and-play and download. Example: a queued or downloading track offers
			// cancel, and a downloaded one offers delete.
			CacheItem.CacheState cache_state = (cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE);
			if (cache_state == CacheItem.CacheState.QUEUED || cache_state == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheService != null && cacheService.isDownloaded(item.uri))
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", album "Live", artist "Band" and
	 * no year give "Song (Live, Band)", and a remote item then gets a space and its uri appended.
	 * With no title only the uri is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean has_album = (album != null && album.length() > 0);
				boolean has_artist = (artist != null && artist.length() > 0);
				boolean has_year = (year != null && year.length() > 0);

				if (has_album || has_artist || has_year)
				{
					title = title + " (";
					if (has_album)
					{
						title = title + album;
						if (has_artist) title = title + ", " + artist;
						if (has_year) title = title + ", " + year;
					}
					else if (has_artist)
					{
						title = title + artist;
						if (has_year) title = title + ", " + year;
					}
					else if (has_year)
					{
						title = title + year;
					}
					title = title + ")";
				}

				// Remote items end with their uri, so the receiver of the share can open the
				// stream or file.
				if (item.isRemote())
				{
					if (title.length() > 0) title = title + " ";
					title = title + item.uri;
				}

				description = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0) description = item.uri;
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The long-press menu stores the row position as the item id, so -1 marks an entry that
		// belongs to no row.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		int group_id = item.getGroupId();
		switch (group_id)
		{
			// Storing the item and opening dialog 3 makes onPrepareDialog start the info fetch.
			// Its result replaces the progress dialog with dialog 2.
			case 6:  // Track info
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						pendingItem = playlistItem;
						showDialog(3);
					}
				}
				break;

			// Setting a sound takes two permissions. System settings write access is checked
			// first, and setSoundWithPermission then checks storage. Without the first, the
			// settings screen is opened, and onActivityResult resumes with the stored values.
			case 1:  // Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						askWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:  // Notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						askWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:  // Alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						askWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:  // Share
				if (shareAllowed)
				{
					// The share intent carries describeTrack's text as plain text. A missing
					// playlist or item shows a toast and sends no intent.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);

						if (playlistItem != null)
						{
							String text = describeTrack(playlistItem);
							if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;

			// The track is downloaded and then played. A PendingIntent to the audio service's PLAY
			// action, carrying the row index, the playlist id and a second PendingIntent that
			// reloads the playlist file, goes with the download request, to the bound cache
			// service or through a DOWNLOAD intent when it is not bound.
			case 11:  // Download, then play
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isRemote() && ! playlistItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. The platform returns an
						// existing PendingIntent when both the request code and the intent match,
						// ignoring extras, so shared codes could reuse an earlier track's extras.
						int request_code = IdGenerator.next();
						Playlist current_playlist = this.playlist;
						String title = playlistItem.title;

						Intent autoplayIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
						if (current_playlist != null)
						{
							autoplayIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", current_playlist.id);
						}
						autoplayIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589579_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty())
						{
							autoplayIntent.putExtra("com.SylaTia.extra.TITLE", title);
						}

						Intent load_intent = Audio589579_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoplayIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
						PendingIntent autoplay_pending_intent = PendingIntent.getService(this, request_code, autoplayIntent, 0);

						if (autoplay_pending_intent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(playlistItem.uri, false, true, autoplay_pending_intent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", playlistItem.uri);
								cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoplay_pending_intent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
			// service with autoplay off.
			case 12:  // Download
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isRemote() && ! playlistItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							cacheService.download(playlistItem.uri);
						}
					}
				}
				break;

			// Cancel needs the bound service. Without it the entry does nothing.
			case 13:  // Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) cacheService.cancelDownload(playlistItem.uri);
				}
				break;

			case 14:  // Play
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause acts only when the service plays this playlist and this row is its current
			// track. Example: pausing row 2 while row 5 plays does nothing.
			case 16:  // Pause
				{
					boolean can_control = (audioService != null && playlist != null);
					if (can_control)
					{
						can_control = playlist.isSamePlaylist(audioService.getPlaylist());
						if (can_control) can_control = playlist.isCurrentIndex(position);
					}
					if (can_control)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:  // Stop
				{
					boolean can_control = (audioService != null && playlist != null);
					if (can_control)
					{
						can_control = playlist.isSamePlaylist(audioService.getPlaylist());
						if (can_control) can_control = playlist.isCurrentIndex(position);
					}
					if (can_control)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current row the service seeks to 0 and the cached position is reset. For any
			// other row only the cached position is reset. The list redraws when either happened.
			case 18:  // Rewind to the start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setPosition(playlist.getUri(position), 0);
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
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Like download, this goes to the bound service or starts it with a DELETE intent.
			case 19:  // Delete cached file
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", playlistItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.delete(playlistItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// request_code: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setSoundWithPermission(int request_code, int position)
	{
		// Stored first so the rationale dialog and onRequestPermissionsResult know which sound and
		// row to finish. Both are reset to -1 once the request is handled.
		pendingPermissionRequest = request_code;
		pendingItemIndex = position;

		// The ringtone service is started only while storage write permission is held. Otherwise
		// it is requested, with a rationale dialog first when the platform asks for one.
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (request_code)
			{
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code (1, 2 or 3) is used as the permission
									// request code, so onRequestPermissionsResult can map it back
									// to a sound type.
									ActivityCompat.requestPermissions(Audio589579.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request_code);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the sound type and pendingItemIndex gives the row. Example: code
		// 2 with a grant sets row pendingItemIndex as the notification sound. Any result clears
		// both pending values.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Clears the request state at once, so a later onSaveInstanceState does not store a finished
	 * fetch, then posts the dialog work to the main thread because the info tasks call back here.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		pendingInfoTask = null;
		pendingItem = null;
		final AudioItem tags = pendingTags;
		pendingTags = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog (id 2) opens, and
					// onPrepareDialog fills it from the trackInfo fields set here.
					removeDialog(3);

					String status = "";

					// DownloadResult.empty() is compared by identity as the "no metadata" marker.
					// In that case only the item's own title and description are shown.
					if (result != null && result != DownloadResult.empty())
					{
						String line_separator = System.getProperty("line.separator");

						// Example: item title "Radio" and stream song title "Tune" give "Radio",
						// two line separators, then "Tune". An empty song title leaves only the
						// item title.
						trackInfoTitle = result.getSongTitle();
						if (trackInfoTitle.length() > 0)
						{
							trackInfoTitle = item.title + line_separator + line_separator + trackInfoTitle;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow on separate lines.
						status += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += line_separator;
						status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						status += line_separator;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners);
						status += line_separator;
						status += getString(R.string.metadata_max_listeners, result.maxListeners);
						status += line_separator;
						status += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = status;
					trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
					trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// A live stream that gave no metadata is remembered, so hasNewHtml returns
					// false for its uri and the next info request shows the dialog at once without
					// fetching again.
					if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	private void showConfirmDialog(String message, DialogInterface.OnClickListener ok_listener, DialogInterface.OnCancelListener cancel_listener)
	{
		// Both buttons share ok_listener, which switches on which. A back-press or outside tap
		// goes to cancel_listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok_listener).setNegativeButton(android.R.string.cancel, ok_listener).setOnCancelListener(cancel_listener).create().show();
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences come first. loadSavedRepeatMode falls back to OFF when nothing is stored, so
		// the playlist and service values are used only when no preferences object is available.
		Playlist.RepeatMode repeat_mode = loadSavedRepeatMode();

		if (repeat_mode == null)
		{
			if (playlist != null)
			{
				repeat_mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat_mode = audioService.getRepeatMode();
			}
			else
			{
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}

		return repeat_mode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String msg)
	{
		// The new mode goes to the service, the activity's playlist, the indicator and the
		// preferences, so later reads through getRepeatMode agree. A null or empty message skips
		// the toast, as menu selections do.
		if (audioService != null) audioService.setRepeatMode(repeat_mode);
		if (playlist != null) playlist.repeatMode = repeat_mode;
		updateRepeatIndicator(repeat_mode);
		saveRepeatMode(repeat_mode);

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle_mode = loadSavedShuffleMode();

		if (shuffle_mode == null)
		{
			if (playlist != null)
			{
				shuffle_mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle_mode = audioService.getShuffleMode();
			}
			else
			{
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle_mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String msg)
	{
		// Switching to shuffle reorders the activity's playlist at once.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist service_playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (service_playlist != null)
		{
			service_playlist.shuffleMode = shuffle_mode;
			// The service's playlist is shuffled only when its order differs from the freshly
			// shuffled activity playlist, so a playlist whose order already matches stays aligned
			// with the list on screen.
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! service_playlist.hasSameOrder(playlist)))
			{
				service_playlist.shuffle();
			}
		}

		updateShuffleIndicator(shuffle_mode);
		saveShuffleMode(shuffle_mode);

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file. The list position uses the
	 * activity's own getPreferences store.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeat_mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String default_name = Playlist.RepeatMode.OFF.name();
			String repeat_mode_name = prefs.getString(PREF_REPEAT_MODE, default_name);
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeat_mode = Playlist.RepeatMode.valueOf(repeat_mode_name);
		}

		return repeat_mode;
	}

	private void saveRepeatMode(Playlist.RepeatMode repeat_mode)
	{
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String repeat_mode_name = repeat_mode.name();
				editor.putString(PREF_REPEAT_MODE, repeat_mode_name);
				// commit writes synchronously, so the mode is on disk before this returns.
				editor.commit();
			}
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffle_mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String default_name = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffle_mode_name = prefs.getString(PREF_PLAYLIST_MODE, default_name);
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffle_mode = Playlist.ShuffleMode.valueOf(shuffle_mode_name);
		}

		return shuffle_mode;
	}

	private void saveShuffleMode(Playlist.ShuffleMode shuffle_mode)
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String shuffle_mode_name = shuffle_mode.name();
				editor.putString(PREF_PLAYLIST_MODE, shuffle_mode_name);
				editor.commit();
			}
		}
	}

	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * The built playlist, with current modes and owner class, is handed to the manager statically,
	 * then an EXPAND intent gives it the resource array ids and asks it to save afterwards. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR. The spinner starts now and stops on either.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.SylaTia.Audio589579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589579_PlaylistManager.class);
		final String folder_name = "Audio589579/playlist_15";
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = folder_name;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589579_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589579_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589579_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589579_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589579_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist, restores the scroll
	 * position, then runs a pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589579));
			((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a stopped service plays the track, and a service paused on another
				// playlist switches to it. A service playing anything, or paused on this playlist,
				// is not interrupted, but the autoplay index is still consumed.
				boolean change = (audioService.isStopped() || (audioService.isPaused() && ! same_playlist));
				if (change) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean change = (audioService.isStopped() || (audioService.isPaused() && ! same_playlist));
				if (change) playTrack(0);
			}
			else
			{
				// Nothing is pending, so refreshPending keeps its value.
				return;
			}

			refreshPending = false;
		}
	}

	/**
	 * The same playlist file is used for load, save and expand, and by the reload PendingIntent
	 * built for download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio589579_playlist.json";

	private static final String PREF_FILE = "com.SylaTia.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// Defaults to row 0 when no position was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null) return;

		// With no fully visible row the index falls back to 0. The player state and current track
		// index are stored next to it.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					AudioService.PlaybackState player_state = playlist.playerState;
					editor.putString("playerState", player_state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The manager service gets the age limit in milliseconds, and its outcome arrives as one of
	 * the broadcasts PlaylistManagerReceiver handles. Callers pass 86,400,000 (24 × 60 × 60 ×
	 * 1000) or 0.
	 */
	private void loadPlaylistIfStale(long max_offset_millisecs)
	{
		Intent intent = new Intent("com.SylaTia.Audio589579.PlaylistManager.action.LOAD", null, this, Audio589579_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", max_offset_millisecs);
		startService(intent);
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and cached. onStop does not clear it.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private boolean canWriteSettings()
	{
		boolean can_write = true;

		// Before Android 6.0 (M) writing system settings is granted at install time, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can_write = Settings.System.canWrite(this);
		}

		return can_write;
	}

	/**
	 * Stores the pending sound and row, then on OK opens the system screen for this package with
	 * request code 50, which onActivityResult handles.
	 */
	private void askWriteSettingsPermission(int request_code, int position)
	{
		pendingPermissionRequest = request_code;
		pendingItemIndex = position;

		String msg = getString(R.string.write_settings_permission_request);

		showConfirmDialog(msg,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.SylaTia"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private String getSoundTypeName(int type)
	{
		String name = null;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types are valid. Callers in this class pass only
				// those.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private boolean isCellularAvailable()
	{
		// With no telephony manager the device counts as having a phone radio. Only
		// PHONE_TYPE_NONE disables it.
		boolean available = true;

		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phone_type = telephony.getPhoneType();
			if (phone_type == TelephonyManager.PHONE_TYPE_NONE) available = false;
		}

		return available;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) mounted = true;
		return mounted;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
	 * for ringtones a phone radio. Each failure shows its own toast. Only then does
	 * SetRingtoneService get the item, the playlist folder and the sound type.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String ring_type_name = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ring_type_name), Toast.LENGTH_LONG).show();
					}
					else if (! isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ring_type_name = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ring_type_name), Toast.LENGTH_LONG).show();
		}
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// When the service is not playing this playlist, the panel resets to zeros and the
		// no-track title, the blink stops and the list redraws.
		if (audioService == null || ! isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared())
		{
			// The seek bar's range is the duration in milliseconds. Example: a 185000 ms track
			// gives a maximum of 185000, and progress values are positions in the same unit.
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no title view is cached yet (playTrack clears it),
			// no status text exists, or the placeholder is showing, so an error message stays
			// visible.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int total = audioService.getDuration();
			if (total != -1)
			{
				setTotalTimeText(TimeFormatter.format(total));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			// Delay next update if still playing
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Set on every refresh. User drags seek the service only while it plays this playlist, but
		// the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingPlaylist()) audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});

		boolean playing = (audioService.isPlaying());
		updatePlayPauseButtons(playing);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible, and pause shows only while this playlist is
		// the one playing.
		boolean show_pause = (playing && isPlayingPlaylist());

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.SylaTia.Audio589579.PlaylistManager.action.SAVE", null, this, Audio589579_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from this static hand-off, so it must be set before the
		// SAVE intent starts the service.
		Audio589579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, because it is saved across recreation
		// and compared with the placeholder elsewhere.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void stopBlink()
	{
		if (blinker == null || currentTimeView == null) return;
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void playTrack(int index)
	{
		// The current index changes even when nothing is played, so the list still highlights the
		// chosen row.
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			// The service is given this playlist, then told to play the index through its play
			// action.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes refreshPlaybackUi reload the title from the service.
			trackTitleView = null;

			// When not bound, the play intent itself is used to bind, and onServiceConnected later
			// refreshes the UI.
			if (! serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	// Hands a new playlist to the audio service, keeping its current track where possible
	private void attachPlaylistToService(Playlist new_playlist)
	{
		if (audioService == null || new_playlist == null) return;

		Playlist service_playlist = audioService.getPlaylist();
		if (service_playlist != null)
		{
			Playlist.sync();
			// When the service plays a different instance of the same playlist, the current track
			// is carried over. The service's own index is used if it points at the item being
			// played. Otherwise the item is looked up in the new playlist, first as an item and
			// then by uri, and an index not found stays unset.
			if (! service_playlist.matches(playlist))
			{
				if (! service_playlist.isSamePlaylist(new_playlist)) return;

				int current_index = service_playlist.getCurrentIndex();
				if (current_index == -1 || ! AudioItem.areSame(service_playlist.getItem(current_index), audioService.getCurrentItem()))
				{
					AudioItem service_item = audioService.getCurrentItem();
					if (service_item != null)
					{
						current_index = new_playlist.indexOf(service_item);
						if (current_index == -1) current_index = new_playlist.indexOfUri(service_item.uri);
					}
					else
					{
						current_index = -1;
					}
				}

				if (new_playlist.isValidIndex(current_index)) new_playlist.setCurrentIndex(current_index);
			}

			// The service's playback state is copied so the new playlist reports it.
			new_playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(new_playlist);
		audioService.retryCount = 0;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;

		int color;

		// SEQUENTIAL shows the plain icon in indicatorColor. SHUFFLE keeps the current icon and
		// turns accentColor.
		switch (shuffle_mode)
		{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) return;

		int color;

		switch (repeat_mode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			// The first filter set here is replaced by the SRC_IN accent filter applied after the
			// switch.
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		final int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the playlist's current index, or index 0 when no playlist is loaded.
				intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is not playing this playlist, previous and next only move the
			// playlist's current index and redraw the list, without starting playback.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffle_mode = getShuffleMode();

			// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, each with a toast.
			if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat_mode = getRepeatMode();

			switch (repeat_mode)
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

				default:
					break;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when allowed and removed otherwise.
		if (shareActionAllowed)
		{
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null)
			{
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null)
				{
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshAnimation();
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_item != null)
		{
			SubMenu sub_menu = shuffle_item.getSubMenu();
			if (sub_menu != null)
			{
				// Exactly one radio item per submenu is checked, from the same modes the
				// indicators use.
				MenuItem checked_item = sub_menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked_item != null) checked_item.setChecked(true);
			}
		}

		MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
		if (repeat_item != null)
		{
			SubMenu sub_menu = repeat_item.getSubMenu();
			if (sub_menu != null)
			{
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int checked_id = R.id.repeat_mode_off;

				switch (repeat_mode)
				{
					case ONE_TRACK:
						checked_id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checked_id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checked_item = sub_menu.findItem(checked_id);
				if (checked_item != null) checked_item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		final int id = item.getItemId();
		if (id == R.id.refresh)
		{
			// The scroll position is saved before expanding, so the rebuilt list can scroll back
			// to it.
			saveListPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.share)
		{
			String text = "";

			// The share text prefers what the service is playing, plus the uri for remote items.
			// Otherwise it describes the playlist's current item, and with nothing at all it names
			// the app.
			if (audioService != null && audioService.isPrepared())
			{
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, track);
				}

				AudioItem current_item = audioService.getCurrentItem();
				if (current_item != null && current_item.isRemote())
				{
					if (text.length() > 0) text = text + " ";
					text = text + current_item.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = describeTrack(playlist.getCurrentItem());
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	private void setupViews()
	{
		ViewStub controls_stub = (ViewStub)findViewById(R.id.music_controls);
		if (controls_stub != null)
		{
			controls_stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it with the
			// stub's id.
			controls_stub.setInflatedId(View.NO_ID);
			View controls_panel = controls_stub.inflate();
			if (controls_panel == null) controls_stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Runs in onCreate after setupViews, because building a playlist here calls
	 * refreshPlaylistView and setTrackTitle, which need the views.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		boolean track_info_requested;

		if (savedInstanceState != null)
		{
			track_info_requested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = track_info_requested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was under way. It counts as a request, so the
			// playlist is asked for with a maximum age of 0.
			if (pendingItem != null) track_info_requested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		else
		{
			track_info_requested = false;
		}

		Intent intent = getIntent();

		// The autoplay extra is read only on a fresh start, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is already loading, the result arrives by broadcast and only the flags
		// and spinner are set up here.
		if (! Audio589579_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589579_track_types, R.array.Audio589579_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long max_offset = (! showingTrackInfo && ! track_info_requested ? 24 * 60 * 60 * 1000L : 0L);
				loadPlaylistIfStale(max_offset);
			}
			else
			{
				String folder_name = "Audio589579/playlist_15";
				final int playlist_source = R.array.Audio589579_track_files;
				final int title_source = R.array.Audio589579_track_titles;
				final int description_source = R.array.Audio589579_track_descriptions;
				final int track_type_source = R.array.Audio589579_track_types;
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = folder_name;
				// A playlist that needs no expanding is built directly from the four resource
				// arrays with the current modes, then shown.
				Playlist.PlaylistExpander track_builder = builder.addTracks(this, playlist_source, title_source, description_source, track_type_source);
				track_builder.source = Playlist.PlaylistSource.AUTOMATIC;
				track_builder.shuffleMode = getShuffleMode();
				track_builder.repeatMode = getRepeatMode();
				track_builder.ownerClassName = getClass().getName();
				playlist = track_builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589579_track_types, R.array.Audio589579_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio589579_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's playback does not change this panel.
			if (! isPlayingPlaylist()) return;

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
			{
				String state_name = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state name is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(state_name))
				{
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopping blanks the title, except when the no-track placeholder is
						// showing.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;

					default:
						break;
				}

				// Every state change redraws the list, so row playback marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder. Example: when the service is stopped and a
				// real title is showing, an incoming title is blanked, so a stopped player does
				// not show a stale track.
				if (text != null && text.length() != 0)
				{
					final boolean stopped = (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped);
					if (stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.SylaTia.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (status != null) setTrackTitle(status);
			}
		}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Rows show their track's download state, so every cache broadcast redraws the list. A
			// loaded cache is checked against the files on disk. An error shows its message, which
			// the service puts in ERROR_MESSAGE or, for a download, in FILE.
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action))
			{
				startCacheSync();
			}
			else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the activity's, gets
	 * the saved modes, is attached to the service and is drawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean service_uses_playlist = true;
				// Decided before the playlist field is replaced. The service counts as using this
				// playlist when it exists and either has no playlist or the same one as the old
				// activity playlist.
				if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					service_uses_playlist = false;
				}

				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				Playlist loaded_playlist = Audio589579_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null)
				{
					playlist = loaded_playlist;
					// The saved modes override whatever modes the loaded playlist carries.
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back at once. An expanded one is not saved here,
					// because the EXPAND intent asked the manager to save.
					savePlaylist();

					if (service_uses_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that found no usable file falls back to a fresh expansion.
				expandPlaylist();
			}
			else if ("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean service_uses_playlist = true;
				if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					service_uses_playlist = false;
				}

				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				Playlist expanded_playlist = Audio589579_PlaylistManager.getCurrentPlaylist();
				if (expanded_playlist != null)
				{
					playlist = expanded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (service_uses_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when no playlist was handed over.
				stopRefreshAnimation();
			}
			else if ("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.SylaTia.Audio589579.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status_name = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

				if (status_name != null)
				{
					// valueOf throws if the status name is unknown. Only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(status_name);

					switch (status)
					{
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
	 * The uri of the last live stream whose info fetch gave no metadata. It is volatile because
	 * the info flow touches it from more than one thread.
	 */
	volatile String lastBadHtml;

	private boolean hasNewHtml(String html)
	{
		boolean has_new_html = (html != null && ! html.equals(lastBadHtml));
		return has_new_html;
	}

	/**
	 * One toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast toast = null;

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onPrepareDialog(int dialog_id, Dialog dialog)
	{
		super.onPrepareDialog(dialog_id, dialog);

		switch (dialog_id)
		{
			case 2:  // Track info
				// Fills the inflated info view. Artist, album, year, stream status and description
				// each show their heading, line and text only when non-empty, and are hidden
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					{
						TextView text_view = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (text_view != null)
						{
							String text = trackInfoTitle;
							// A missing or empty title shows the no-title string.
							if (text == null || text.length() == 0) text = getString(R.string.track_has_no_title);
							text_view.setText(text);
						}
					}

					View heading_view = trackInfoView.findViewById(R.id.artist_heading);
					View line_view = trackInfoView.findViewById(R.id.artist_line);
					TextView text_view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
						if (line_view != null) line_view.setVisibility(View.VISIBLE);
						if (text_view != null)
						{
							text_view.setText(trackInfoArtist);
							text_view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null) heading_view.setVisibility(View.GONE);
						if (line_view != null) line_view.setVisibility(View.GONE);
						if (text_view != null) text_view.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.album_heading);
					line_view = trackInfoView.findViewById(R.id.album_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
						if (line_view != null) line_view.setVisibility(View.VISIBLE);
						if (text_view != null)
						{
							text_view.setText(trackInfoAlbum);
							text_view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null) heading_view.setVisibility(View.GONE);
						if (line_view != null) line_view.setVisibility(View.GONE);
						if (text_view != null) text_view.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.year_heading);
					line_view = trackInfoView.findViewById(R.id.year_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
						if (line_view != null) line_view.setVisibility(View.VISIBLE);
						if (text_view != null)
						{
							text_view.setText(trackInfoYear);
							text_view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null) heading_view.setVisibility(View.GONE);
						if (line_view != null) line_view.setVisibility(View.GONE);
						if (text_view != null) text_view.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line_view = trackInfoView.findViewById(R.id.shoutcast_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
						if (line_view != null) line_view.setVisibility(View.VISIBLE);
						if (text_view != null)
						{
							text_view.setText(trackInfoShoutcast);
							text_view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading_view != null) heading_view.setVisibility(View.GONE);
						if (line_view != null) line_view.setVisibility(View.GONE);
						if (text_view != null) text_view.setVisibility(View.GONE);
					}

					heading_view = trackInfoView.findViewById(R.id.description_heading);
					line_view = trackInfoView.findViewById(R.id.description_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
						if (line_view != null) line_view.setVisibility(View.VISIBLE);
						if (text_view != null)
						{
							text_view.setText(trackInfoDescription);
							text_view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll position is applied after layout,
								// when the scroll view knows its content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading_view != null) heading_view.setVisibility(View.GONE);
						if (line_view != null) line_view.setVisibility(View.GONE);
						if (text_view != null) text_view.setVisibility(View.GONE);
					}
				}
				break;

			case 3:  // Fetching track info
				{
					// Dialog 3 starts the fetch. A live stream uses MetadataTask unless its uri is
					// lastBadHtml, in which case the dialog opens at once with no stream data.
					final AudioItem item = pendingItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							if (hasNewHtml(item.uri))
							{
								pendingItem = item;

								StreamInfoTask.Listener infoCallback = new StreamInfoTask.Listener()
								{
									@Override
									public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
									{
										showTrackInfo(item, result);
									}
								};
								MetadataTask metadataTask = new MetadataTask(infoCallback);
								pendingInfoTask = metadataTask;
								metadataTask.execute(new String[]{item.uri});
							}
							else
							{
								showTrackInfo(item, DownloadResult.empty());
							}
						}
						else
						{
							pendingItem = item;

							StreamInfoTask.Listener infoCallback = new StreamInfoTask.Listener()
							{
								@Override
								public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
								{
									// Only this non-live path passes tags on, so artist, album and
									// year appear only for files.
									pendingTags = tags;
									showTrackInfo(item, result);
								}
							};

							if (item.isAsset())
							{
								AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
								pendingInfoTask = assetInfoTask;

								try
								{
									String uri = item.uri;
									String folder = (playlist != null) ? playlist.folder : null;
									// Example: folder "music" and uri "a.mp3" open the asset
									// "music/a.mp3". A null or empty folder opens the uri as it
									// is.
									if (folder != null && ! "".equals(folder)) uri = folder + "/" + uri;
									assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
								}
								catch (IOException e)
								{
									// A missing asset still ends in the info dialog, with no
									// metadata, instead of leaving the progress dialog up.
									e.printStackTrace();
									pendingInfoTask = null;
									pendingItem = null;
									if (handler != null) handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
							else
							{
								StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
								pendingInfoTask = streamInfoTask;
								streamInfoTask.execute(new String[]{item.uri});
							}
						}
					}
					else
					{
						// With no pending item, as after a finished or cancelled fetch, the
						// progress dialog is dismissed rather than fetching.
						if (handler != null) handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id)
	{
		Dialog dialog;

		switch (dialog_id)
		{
			case 2:  // Track info
				{
					LayoutInflater factory = LayoutInflater.from(this);
					// The inflated view is kept so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;

			case 3:  // Fetching track info
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog interrupts the running info task, so
					// showTrackInfo does not open the info dialog afterwards.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (pendingInfoTask != null)
							{
								pendingInfoTask.cancel(true);
								pendingInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(dialog_id);
				break;
		}

		return dialog;
	}

	/**
	 * Text for the track info dialog, set by showTrackInfo or restoreState, drawn by
	 * onPrepareDialog and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Back from the system settings screen. If write access was granted and a request
				// is pending, the sound flow starts again at its storage check. Otherwise the
				// pending request is dropped.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
					{
						setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Filled once in onCreate from AppInfo.getThemeId and passed to AppInfo.getAppName for share
	 * text.
	 */
	int defaultColor = -1;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589579_activity_title);
	}

	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// A background colour of -1 keeps the panel's current background.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(fgColor);
	}

	// fgColor of -1 means: take the colour from the toolbar theme
	private void applyThemeColors(int fgColor)
	{
		if (fgColor == -1)
		{
			int int_toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (int_toolbar_theme != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, int_toolbar_theme));
			}
		}
		else
		{
			accentColor = fgColor;
		}

		// The indicators start with the accent colour and take the toolbar theme's secondary
		// colour when that theme resolves.
		indicatorColor = accentColor;
		int int_toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (int_toolbar_theme != 0)
		{
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, int_toolbar_theme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Views are set up before restoreState, which may fill the list and title, and theme colours
	 * are applied last, once all the panel views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589579_activity_title);

		setupViews();

		if (defaultColor == -1) defaultColor = AppInfo.getThemeId(this);

		restoreState(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded when the activity is created.
		if (display != null) lastRotation = display.getRotation();

		applyThemeColors(-1);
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
		// Cancelling the info task keeps its callback from opening a dialog after the activity is
		// gone.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and player state whenever the activity leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expanded playlist is expanded again, and a saved one is reloaded if it is
		// older than a day.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio589579_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long max_offset_in_millisecs = 24 * 60 * 60 * 1000L;
				loadPlaylistIfStale(max_offset_in_millisecs);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Each key written here is read back by restoreState. The pending row index is stored
		// under the PendingRingtoneType key.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingPermissionRequest);
		savedInstanceState.putInt("PendingRingtoneType", pendingItemIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and BIND_AUTO_CREATE, so the service is created if needed.
		// onServiceConnected completes the setup.
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way, and its connection starts the first cache sync.
		if (! cacheBound && ! cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if absent, and onStop unregisters and nulls
		// it, so each is registered once per start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			filter.addAction("com.SylaTia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SylaTia.Audio589579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SylaTia.Audio589579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			// STATUS_CHANGE broadcasts only redraw the list.
			IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && ! Audio589579_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync is stopped before the services are unbound, because it reads their fields from
		// a worker thread.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// The cached views are cleared, so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
}
