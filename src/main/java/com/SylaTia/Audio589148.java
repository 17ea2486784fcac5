/*
 * Shows a playlist of audio tracks with transport controls. It binds to a playback service and a
 * download-cache service in onStart and unbinds from both in onStop, and it listens for their
 * local broadcasts to keep the seek bar, times, title, play/pause buttons and list rows current.
 * The playlist is built straight from resource arrays in onCreate, or, when those arrays need
 * expanding, it is fetched from a playlist manager service that answers with LOADED, NOT_LOADED or
 * EXPANDED broadcasts. Commands go to the playback service as started-service intents, while the
 * bound reference is used to read its state and hand over the playlist. A background task matches
 * each track's cache state with the files on disk, and row context menus lead to sharing,
 * downloads, system sounds and a track-info dialog that is filled in asynchronously.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

/**
 * Handles clicks on the control bar and, through the PlaylistAdapter callbacks, row taps and the
 * per-row context menus.
 */
public class Audio589148
		extends
			AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Read again from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These three flags decide whether the ringtone, notification and alarm entries appear in a
	 * row menu, and they are checked a second time when an entry is chosen. The ringtone entry
	 * also needs isCellularDevice to be true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareEnabled controls the share entry in row menus. shareInMenu keeps the toolbar share
	 * action as an if-room action; when it is false, onCreateOptionsMenu removes that action.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * True when the track arrays must go through the playlist manager rather than being built in
	 * place. It is kept in the instance state, makes onStop save the playlist and makes onRestart
	 * reload or re-expand it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the refresh action. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * One-shot autoplay requests. They are used and cleared either when the audio service connects
	 * or when refreshList runs, whichever happens first with both a playlist and a service
	 * available.
	 */
	private boolean autoPlayFirst;
	/**
	 * Index taken from the launch intent's "AutoPlayTrack" extra, only on a fresh start; -1 means
	 * no track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The activity's own playlist. When the playback service already holds the same playlist, this
	 * field is swapped for the service's instance so that both share one current index and one
	 * player state.
	 */
	private Playlist playlist;
	private int displayRotation = -1;

	/**
	 * The seek bar and track title view are cleared in onStop and looked up again later, so the
	 * references never outlive the stopped state.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitleText. Comparing it with the no_track string tells whether
	 * the idle message is showing, and it is saved so a recreated screen shows the same title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Contents of the track-info dialog and whether it is open. They are written to the saved
	 * instance state and read back in onCreate, so the dialog can be rebuilt after the screen is
	 * recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private View trackInfoView;
	/**
	 * URI of the last live stream whose status page could not be read. isDifferentFromLast skips a
	 * new fetch for that same URI, and the value is kept in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. When it is non-null at save time it is stored, and
	 * onCreate then asks for a fresh playlist load with age limit 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeId, and it is passed to
	 * AppInfo.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * Replaced by applyThemeColors. Primary tints the transport buttons and time texts, and
	 * secondary tints the idle shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	/**
	 * The refresh action's menu item, or null before the menu exists or when there is no refresh
	 * action. If an animation is asked for while it is null, startProgressWhenReady defers it
	 * until onCreateOptionsMenu finds the item.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Set to true while the framework retains a non-configuration instance, and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The "requested" flags are set before bindService returns, so a second onStart cannot bind
	 * twice while a connection is still pending. onStop unbinds when either the bound flag or the
	 * requested flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Taken from the ServiceBinder on connection. The audio reference is not cleared on disconnect
	 * and is only dropped in onDestroy; the cache reference is cleared on disconnect.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Receivers are created and registered in onStart and set back to null after being
	 * unregistered in onStop. The null checks make registration happen only once for each start.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AdController cacheItemHolder;
	/**
	 * At most one sync task runs at a time: startCacheSync cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Visibility to apply on the next blink tick. It starts at false, so the first tick hides the
	 * current-time text and the second shows it again.
	 */
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean sDefault = true;

	/**
	 * Sound-type request code (1, 2 or 3) and track index waiting for a permission answer; -1
	 * means nothing is pending. They are saved in the instance state because the user may leave
	 * for the system settings screen and the activity can be recreated meanwhile.
	 */
	private int pendingPermissionType = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Request codes used both for the write-settings flow and as runtime permission request codes.
	 * handleStoragePermission maps them to the kSoundType values; note that alarm code 3 maps to
	 * sound type 4.
	 */
	private static final int kRingtoneType = 1;
	private static final int kNotificationType = 2;
	private static final int kAlarmType = 3;

	/**
	 * Request code of the system write-settings screen; onActivityResult uses it to pick up that
	 * screen's result.
	 */
	private static final int kRequestSettingsWriteCode = 50;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Created when the activity is constructed. Dialog changes after info fetches are posted
	 * through it, so they run on its thread after the current call returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection to the playback service. It takes the service's reference, refreshes the UI,
	 * settles which playlist the service holds, and then carries out any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type would make this cast
			// throw.
			ServiceBinder sbinder = (ServiceBinder)binder;

			audioService = (AudioService)sbinder.serviceReference.get();
			audioServiceBound = true;
			// The UI is drawn from the service's state before the playlist handover below, so a
			// track already playing shows its position at once.
			updatePlaybackUi();

			// A track paused on this playlist makes the current time blink, in the same way a
			// Paused broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// An idle service with no playlist or an empty one receives this screen's list.
				// When the service holds the same playlist, the activity takes the service's
				// instance and the adapter is pointed at it. When the service holds a different
				// playlist, it keeps playing that one untouched.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(service_playlist)) {
					playlist = service_playlist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}

				// Play the track index if need be.

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// The modes may come from the service's playlist when no preferences are available, so
			// the icons are refreshed only after the service is known.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service. It loads the shared cache file, opens this screen's own
	 * cache file, gives the service to the adapter so rows can show download state, and then
	 * starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sbinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)sbinder.serviceReference.get();
			cacheBound = true;

			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio589148_cache.dat");
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// CacheSyncTask returns at once without a cache service, so a sync is started here,
			// when one first becomes available.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
			cacheItemHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes the paused
	 * time blink; stopBlinking makes it visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time text along once a second. The runnable posts itself
	 * again only while the service reports it is playing, so the chain ends on pause or stop, or
	 * when the service or seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			int delay = 1000;

			if (seekBar != null) {
				int currentSeekPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the text then falls back to
				// "0:00".
				if (currentSeekPosition != -1) {
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
				} else {
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, delay);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// Play gives the service this playlist and starts it at the playlist's current index,
			// or at 0 when there is no playlist. Nothing happens until the service is bound.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
			// each step shows a toast naming the new mode.
			Playlist.RepeatMode mode = resolveRepeatMode();

			switch (mode)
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
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// resolveShuffleMode returns.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means the tap has no row position, so it is ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry stores its action in the group id and the track index in the item id;
		// onContextItemSelected decodes both. Nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			// A null item still gets the sound and share entries, but under a generic header and
			// without track info or download entries.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						kTrackInfoGroup,
						index,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isCellularDevice()) {
				menu.add(
						kRingtoneGroup,
						index,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(
						kNotificationGroup,
						index,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(
						kAlarmGroup,
						index,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(
						kShareGroup,
						index,
						0,
						R.string.audio_context_menu_share);
			}

			// A remote file can be downloaded (and played), its running download cancelled, and
			// its downloaded copy deleted.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// Without a bound cache service the state counts as NONE, so the download entries
				// are offered and their handlers go through started-service intents instead.
				CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

				// The entries exclude each other: cancel while queued or downloading, delete once
				// downloaded, and otherwise "download and play" together with plain "download".
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(kEnqueueGroup, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
					menu.add(kRemoveDownloadGroup, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(kDownloadGroup, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(kDownloadLaterGroup, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries from other menus have item id -1 and are passed to the base class unchanged.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group)
		{
		// Only records the item and opens the progress dialog; the fetch itself begins in
		// onPrepareDialog for kTrackInfoRetrievalDialog.
		case kTrackInfoGroup:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(kTrackInfoRetrievalDialog);
				}
			}

			break;

		// System sounds need two grants in order: write-settings first, then storage. Each step
		// records the pending type and index so the next callback can continue the chain.
		case kRingtoneGroup:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(kRingtoneType, index);
				} else {
					requestWriteSettingsPermission(kRingtoneType, index);
				}
			}

			break;

		case kNotificationGroup:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(kNotificationType, index);
				} else {
					requestWriteSettingsPermission(kNotificationType, index);
				}
			}

			break;

		case kAlarmGroup:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(kAlarmType, index);
				} else {
					requestWriteSettingsPermission(kAlarmType, index);
				}
			}

			break;

		// Either a toast explains why nothing can be shared, or a plain-text send intent carries
		// the now-playing text. An empty text falls back to the listening_to message built with
		// the app name.
		case kShareGroup:
			if (shareEnabled) {
				AudioItem shareItem;
				Intent shareIntent = null;
				String itemName = null;
				int messageId = 0;

				if (playlist != null) {
					shareItem = playlist.getItem(index);

					if (shareItem != null) {
						itemName = buildNowPlayingText(shareItem);
					} else {
						messageId = R.string.error_could_not_get_selected_item;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}

				if (messageId != 0) {
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				} else if (itemName != null) {
					if (itemName.length() == 0) {
						itemName = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}

					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemName);
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			break;

		// Asks for a download now and playback when it finishes. The play request travels as a
		// PendingIntent that the cache service fires after the download.
		case kDownloadGroup:
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);

				if (fileItem != null && fileItem.isCacheable() && !fileItem.type.isLiveStream()) {
					// PendingIntents with flag 0 that match an existing one are returned with the
					// old extras, so each request code comes from IdGenerator to keep every
					// download's play intent separate.
					int id = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = fileItem.title;
					Intent downloadIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);

					downloadIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
					downloadIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						downloadIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					downloadIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589148_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						downloadIntent.putExtra("com.SylaTia.extra.TITLE", title);
					}

					// The player reloads the playlist through this intent after the download.
					Intent expandIntent = Audio589148_PlaylistManager.createLoadIntent(this, "Audio589148_playlist.json");
					PendingIntent expandPendingIntent = PendingIntent.getService(this, IdGenerator.next(), expandIntent, 0);
					downloadIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", expandPendingIntent);

					PendingIntent postDownloadIntent = PendingIntent.getService(this, id, downloadIntent, 0);
					boolean success = true;

					// A missing PendingIntent counts as a failure and is reported with a toast;
					// otherwise the download request goes straight to the bound cache service, or
					// through a DOWNLOAD intent when none is bound.
					if (postDownloadIntent != null) {
						// Download now, then play.

						if (cacheService != null) {
							cacheService.download(fileItem.uri, false, true, postDownloadIntent);
						} else {
							Intent serviceIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", fileItem.uri);
							serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", postDownloadIntent);

							startService(serviceIntent);
						}
					} else {
						success = false;
					}

					if (success) {
						getEventAction();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;

		case kDownloadLaterGroup:
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);

				if (fileItem != null && fileItem.isCacheable() && !fileItem.type.isLiveStream()) {
					// Same request as above but with AUTOPLAY false, so the file is only stored.
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", fileItem.uri);
						downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(fileItem.uri);
					}
				}
			}

			break;

		// This group is labelled "cancel download" in the menu; it needs a bound cache service and
		// does nothing without one.
		case kEnqueueGroup:
			if (playlist != null && cacheService != null) {
				AudioItem fileItem = playlist.getItem(index);

				if (fileItem != null) {
					cacheService.cancelDownload(fileItem.uri);
				}
			}

			break;

		case kPauseCurrentGroup:
			if (audioService != null && playlist != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// The action applies only when the service holds this playlist and the index is
				// its current track.
				boolean pauseCurrent = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(index);

				if (pauseCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;

		case kStopCurrentGroup:
			if (audioService != null && playlist != null) {
				Playlist service_playlist = audioService.getPlaylist();
				boolean stopCurrent = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(index);

				if (stopCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}

			break;

		// On the current track of the service's playlist, the playback position goes to 0 and the
		// stored resume position is cleared. On any other row only the stored position is cleared,
		// and only when the cache service is bound. The list is redrawn only if something changed.
		case kResetStateGroup:
			if (audioService != null && playlist != null) {
				Playlist service_playlist = audioService.getPlaylist();
				boolean playCurrent = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(index);
				boolean update = false;

				if (playCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
					}
					update = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(index), 0);
					update = true;
				}

				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		// Deletes the downloaded copy, directly when the cache service is bound or through a
		// DELETE intent otherwise.
		case kRemoveDownloadGroup:
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);

				if (fileItem != null) {
					if (cacheService == null) {
						Intent removeIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

						removeIntent.putExtra("com.SylaTia.extra.FROM_URI", fileItem.uri);
						startService(removeIntent);
					} else {
						cacheService.delete(fileItem.uri);
					}
				}
			}

			break;

		case 14:
		case kPlayGroup:
			playTrackAt(index);
			getEventAction();
			getActivityTitleForAnalytics();
			break;

		// Unknown groups go to the base class, and every handled group returns true.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589148_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets up the toolbar, the inflated controls and the list. It restores saved dialog and
	 * permission state, then either starts a playlist load or builds the playlist straight from
	 * resources, and finally applies the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589148_activity_title);

		// The controls layout lives in a ViewStub. NO_ID keeps the inflated root's own id, and if
		// nothing is inflated the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View view = musicControls.inflate();

			if (view == null) {
				musicControls.setVisibility(View.GONE);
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

		// This improves performance if you know that changes
		// in content wont change the layout size of the
		// RecyclerView.

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never resize the list, so fixed size lets RecyclerView skip relayout of the
		// list when the adapter changes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeId(this);
		}

		boolean gettingTrackInfo = false;
		// A non-null saved trackInfoItem means an info fetch was running when the screen was
		// destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfo);
			lastBadHtml = savedInstanceState.getString(kLastBad7HTMLInfo);

			trackInfoItem = savedInstanceState.getParcelable(kGettingTrackInfo);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(kTrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(kTrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(kTrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(kTrackInfoDescription);

			trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(kStatusTextAudio);

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(kStartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(kNeedRefreshAction);
			playlistIsExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
			pendingPermissionType = savedInstanceState.getInt(kPendingRequestCode, -1);
			pendingRingtoneType = savedInstanceState.getInt(kPendingRingtoneType, -1);
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so rotating the screen does not play the
		// requested track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(kFromNotification, false);
		}

		autoPlayFirst = false;

		// When the manager is idle, expandable arrays cause a load of the saved playlist if it is
		// younger than one day, or with age 0 (a fresh load) when the info dialog was involved.
		// Plain arrays are built into a playlist right away. Either way the playlist modes come
		// from resolveShuffleMode and resolveRepeatMode.
		if (!Audio589148_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio589148_track_types,
					R.array.Audio589148_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;
				long ageLimit = kMetadataTracksTTL;

				if (showingTrackInfo || gettingTrackInfo) {
					// Sure, download fresh.
					ageLimit = 0L;
				}

				startPlaylistLoad(ageLimit);
			} else {
				Playlist.PlaylistExpander configurator = new Playlist.PlaylistExpander(this);

				configurator.name = "Audio589148/playlist_10";
				configurator = configurator.addTracks(this, R.array.Audio589148_track_files,
						R.array.Audio589148_track_titles,
						R.array.Audio589148_track_descriptions,
						R.array.Audio589148_track_types);

				configurator.source = Playlist.PlaylistSource.AUTOMATIC;
				configurator.shuffleMode = resolveShuffleMode();
				configurator.repeatMode = resolveRepeatMode();
				configurator.ownerClassName = this.getClass().getName();
				playlist = configurator.build();
				refreshList();
			}
		} else {
			// When the manager is already loading or expanding, no new request is sent; the
			// playlist arrives later in a broadcast. The flags are computed only on a fresh start,
			// because restored values are already set, and the spinner starts if an expansion is
			// running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Audio589148_track_types,
						R.array.Audio589148_track_files);
			}

			if (Audio589148_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Returning from the write-settings screen continues the pending request if the grant now
	 * holds; otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == kRequestSettingsWriteCode) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
					handleStoragePermission(pendingPermissionType, pendingRingtoneType);
				}
			} else {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code is the sound-type code passed to requestPermissions, and the track index
	 * comes from pendingRingtoneType. Pending state is cleared in every case, including denial and
	 * unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case kRingtoneType:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, kSoundTypeRingtone);
			}

			break;

		case kNotificationType:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, kSoundTypeNotification);
			}

			break;

		case kAlarmType:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, kSoundTypeAlarm);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			break;
		}

		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the method returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A device with no TelephonyManager counts as cellular, while one that reports PHONE_TYPE_NONE
	 * does not. The result decides whether the ringtone option is shown and allowed.
	 */
	private boolean isCellularDevice()
	{
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (manager == null);

		if (!result) {
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Gives the display name for a kSoundType value; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id;

		switch (soundType)
		{
		case kSoundTypeAlarm:
			id = R.string.alarm_sound;
			break;

		case kSoundTypeRingtone:
			id = R.string.ringtone;
			break;

		case kSoundTypeNotification:
			id = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		String soundTypeName = getString(id);

		return soundTypeName;
	}

	/**
	 * Records the pending request, then either asks for storage permission (after a rationale
	 * dialog when the system asks for one) or, if storage is already granted, maps the request
	 * code to a sound type and sets the sound right away. The request code goes to
	 * requestPermissions so that onRequestPermissionsResult knows which sound was meant.
	 */
	private void handleStoragePermission(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingRingtoneType = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				// The positive and negative buttons share one listener, and `which` tells them
				// apart; both negative and unknown buttons clear the pending request.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							// Ignore
							pendingPermissionType = -1;
							pendingRingtoneType = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter, so the request code is the
							// value still pending when the button is pressed.
							ActivityCompat.requestPermissions(Audio589148.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
							break;

						default:
							pendingPermissionType = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			int type = 0;

			switch (requestCode)
			{
			case kRingtoneType:
				type = kSoundTypeRingtone;
				break;

			case kNotificationType:
				type = kSoundTypeNotification;
				break;

			case kAlarmType:
				type = kSoundTypeAlarm;
				break;
			}

			if (type != 0) {
				setAsSound(index, type);
			}

			pendingPermissionType = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Records the pending request and, after confirmation, opens the system write-settings screen
	 * for this app's package. The answer comes back through onActivityResult with
	 * kRequestSettingsWriteCode.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingRingtoneType = index;

		final String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingRingtoneType = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SylaTia"));
					startActivityForResult(intent, kRequestSettingsWriteCode);
					break;

				default:
					pendingPermissionType = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons, and cancelling with back or outside the dialog goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener);

		dialog.create().show();
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and a phone radio when a ringtone is wanted. The first check that fails becomes a
	 * toast. For example, setting a notification sound on a device without a phone radio passes,
	 * while setting a ringtone there shows the Wi-Fi message.
	 */
	private void setAsSound(final int trackIndex, final int soundType)
	{
		String message = null;

		if (!isExternalStorageMounted()) {
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
		} else if (playlist == null) {
			message = getString(R.string.error_no_playlist);
		} else {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item == null) {
				message = getString(R.string.error_could_not_get_selected_item);
			} else if (item.type.isLiveStream()) {
				message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
			} else if (isCellularDevice() || soundType != kSoundTypeRingtone) {
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
				// The playlist folder is sent along with the item, so the service gets the
				// folder as well as the item.
				serviceIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(serviceIntent);
			} else {
				message = getString(R.string.unable_to_set_ringtone_on_wifi);
			}
		}

		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
	 * sends.
	 */
	public class SetRingtoneReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean success = "com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action);

			if (!success) {
				success = "com.SylaTia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and other states give false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);

		return result;
	}

	/**
	 * Builds the listening_to share text. Artist, album and year that are present follow the title
	 * in parentheses, separated by commas; for example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)". A remote item then gets a space and its URI appended. With no title
	 * the URI alone is used, and with neither the message is formatted around an empty name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemName = null;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String artistAlbumText = title + " (";

					if (hasArtist) {
						artistAlbumText += artist;

						if (hasAlbum) {
							artistAlbumText += ", " + album;
						}

						if (hasYear) {
							artistAlbumText += ", " + year;
						}
					} else if (hasAlbum) {
						artistAlbumText += album;

						if (hasYear) {
							artistAlbumText += ", " + year;
						}
					} else if (hasYear) {
						artistAlbumText += year;
					}

					artistAlbumText += ")";

					title = artistAlbumText;
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				itemName = title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					itemName = item.uri;
				}
			}
		}

		if (itemName == null) {
			itemName = "";
		}

		String shareText = getString(R.string.listening_to, itemName);

		return shareText;
	}

	/**
	 * The age limit is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which sends this screen on to expanding the arrays.
	 */
	private void startPlaylistLoad(long ageLimit)
	{
		Intent intent = new Intent("com.SylaTia.Audio589148.PlaylistManager.action.LOAD", null, this,
				Audio589148_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589148_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	/**
	 * Receives the playlist manager's results and installs each new playlist: modes are carried
	 * over, the service's playlist is synced, the list is redrawn and the icons are updated.
	 */
	public class PlaylistManagerReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True only when a service is bound and it holds no playlist or the same one. For
				// example, a service playing a different playlist gives false, and that playlist
				// is not replaced.
				boolean play = !(audioService == null || audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the field is replaced, so the user's current choice is
				// carried onto the new list rather than taken from it.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio589148_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs before refreshList, so the current index carried over from the
					// service is already set when the adapter draws. A loaded list is saved again
					// at once.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					savePlaylist();

					if (play) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = !(audioService == null || audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio589148_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					if (play) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops after an expansion even when the manager returns no playlist.
				stopRefreshAnimation();
			} else if ("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do at this time.
			} else if ("com.SylaTia.Audio589148.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a status string that names
					// no PlaylistStatus.
					PlaylistStatus pcps = PlaylistStatus.valueOf(status);

					switch (pcps)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. When the service already holds a
		// list, the new list takes the current track and player state from it before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.sync();

				// If the lists do not match and are not the same playlist, the method returns
				// without handing the new list to the service. Otherwise the index is the
				// service's current index when that slot still holds the playing item; if not, the
				// playing item is looked up by identity and then by URI. For example, old index 3
				// holding a different item, with the playing item found at 5, sets index 5; -1
				// leaves the new list's index as it was.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int newIndex = oldPlaylist.getCurrentIndex();

					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Looks up the seek bar again on each call. When the service holds this playlist, it sets the
	 * range and position from the service, posts the progress ticker while playing, and installs
	 * the drag listener. In any other case it resets the controls to the idle no-track state and
	 * redraws the rows.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				// The duration serves as the seek bar maximum, so progress values are in the same
				// units as the positions the service reports.
				int maxSeekValue = audioService.getDuration();
				seekBar.setMax(maxSeekValue);

				// The title comes from the service only when no title view is cached yet or the
				// idle message is showing, so a title set by a broadcast is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int currentSeekPosition = audioService.getCurrentPosition();
				String currentTime = "0:00";
				if (currentSeekPosition != -1) {
					seekBar.setProgress(currentSeekPosition);
					currentTime = TimeFormatter.format(currentSeekPosition);
				} else {
					seekBar.setProgress(0);
				}

				setCurrentTimeText(currentTime);

				String totalTime = "0:00";
				int totalTimeMillis = audioService.getDuration();
				if (totalTimeMillis != -1) {
					totalTime = TimeFormatter.format(totalTimeMillis);
				}
				setTotalTimeText(totalTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only user drags seek, and only while this playlist is in the service; the
					// time text follows the drag either way.
					if (fromUser == true) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitleText(getString(R.string.no_track));
		stopBlinking();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch was found, so the controls keep their background. textColor goes to
		// applyThemeColors as the primary colour.
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme attribute; if that attribute is
	 * absent, the current field is kept. The secondary colour is derived from the primary and
	 * falls back to it, and the two then tint the controls and texts.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				Context attributeId = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getPrimaryColor(attributeId);
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			Context attributeId = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.secondaryColor = ThemeUtils.getSecondaryColor(attributeId, this.primaryColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}
	}

	public class AudioCacheServiceReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Rows show their download state, so the list is redrawn on every cache broadcast. A
			// loaded cache is checked against the files on disk, and an error shows its message.
			String action = intent.getAction();

			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// Falls back to the FILE extra when there is no error message, and showToast
				// ignores a null or empty string.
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
	private void startCacheSync()
	{
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}

		cacheTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it has to be
		// set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class AudioServiceReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every playback broadcast is ignored when the service is unbound or holds a different
			// playlist, so another screen's playback does not change these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state)
				{
				// While preparing, the new title is shown, the buttons switch to pause, blinking
				// stops, and the position resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is cleared unless the idle no-track message is showing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				// Playing runs updatePlaybackUi to set the duration and restart the ticker, then
				// stops any blinking left over from a pause.
				case Playing:
					updatePlaybackUi();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}

				// Rows show play state, so the list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String newTime = TimeFormatter.format(newPosition);
					setCurrentTimeText(newTime);
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track message. While stopped, text is cleared instead
				// when something other than that message is showing, which matches the Stopped
				// case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitleText(text);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do at this time.
			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh action view as a spinner. Before the menu exists it only sets
	 * startProgressWhenReady, and onCreateOptionsMenu completes the start.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the local cursor, then starts the track only when the adapter has an item at that
	 * index and the service is bound. It also binds with the play intent when no connection is
	 * active, and refreshes the UI when one is.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);

			startService(playIntent);
			// Clearing the cached view makes the next title update look the view up again and
			// replace the text.
			trackTitleView = null;

			if (!audioServiceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing and the service holds this playlist; in every other case
		// play is shown.
		if (playing && isCurrentPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Paths are relative to the cache service's directory. The result is false without a service
	 * or for a null or empty name.
	 */
	private boolean fileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getDirectory(), path).exists();
	}

	/**
	 * Matches each track's cache entry with storage and playback. Downloaded flags whose file is
	 * missing are cleared, finished files are flagged, queued items are restarted when storage is
	 * writable, and playing and paused states follow the service. The Boolean result says whether
	 * any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio589148 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			boolean refresh = false;

			Playlist list = activity.playlist;
			// Without a playlist or a cache service there is nothing to check, and false is
			// returned.
			if (list == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				return refresh;
			}

			// Storage state is read once per run, and an unreadable state counts every downloaded
			// file as missing.
			boolean storageReadable = StorageState.isReadable();
			boolean storageWritable = StorageState.isWritable();

			if (activity.audioService != null) {
				boolean playing = list.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service is not on this list, the comparison item is AudioItem.empty(),
				// so sameTrack counts no row as the played one.
				AudioItem playedItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int ii = 0;
				int trackCount = list.size();

				// The loop also checks for cancellation, so startCacheSync and onStop can end a
				// long run early.
				for (; ii < trackCount && !isCancelled(); ++ii) {
					AudioItem item = list.getItem(ii);

					if (item != null) {
						String uri = item.uri;
						boolean sameTrack = item.isSameAs(playedItem);

						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A kept entry stays kept only while storage is readable and its file
							// is found through the cache service.
							if (cacheItem.downloaded) {
								boolean exists = storageReadable && activity.fileExists(cacheItem.fileName);

								if (!exists) {
									activity.cacheService.setDownloaded(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = storageReadable && activity.fileExists(cacheItem.fileName);

								if (exists) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								refresh = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries are downloaded only while storage is writable, and never for live
							// or non-downloadable items.
							if (storageWritable && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playing || !sameTrack)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The played track's entry mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; other states leave the entry unchanged.
						if (playing && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}

								refresh = true;
							} else {
								if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
			} else {
				// Without a playback service only the file checks run, and no play states change.
				int ii = 0;
				int trackCount = list.size();

				for (; ii < trackCount && !isCancelled(); ++ii) {
					AudioItem item = list.getItem(ii);

					if (item != null) {
						String uri = item.uri;

						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.downloaded) {
								boolean exists = storageReadable && activity.fileExists(cacheItem.fileName);

								if (!exists) {
									activity.cacheService.setDownloaded(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = storageReadable && activity.fileExists(cacheItem.fileName);

								if (exists) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								refresh = true;
							}
						}
					}
				}
			}

			return refresh;
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean refresh = (Boolean)object;

			// Redraws only when the run was not cancelled and changed something.
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds to both services unless a bind is already done or pending, registers the four
	 * receivers once, and draws the controls from whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 binds and creates the playback service without
			// starting a track.
			Intent serviceIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);

			serviceIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.SylaTia.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.SylaTia.Audio589148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.SylaTia.Audio589148.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views. onStart
	 * undoes each of these steps.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Audio589148_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still pending, because bindService was called; the flags
		// are then reset so onStart binds again.
		if (audioServiceBound || bindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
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

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is kept only for expandable playlists, and a spinner deferred by
		// startRefreshAnimation starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * kTrackInfoDialog is built around a newly inflated info layout, and OK or cancel marks it
	 * closed. kTrackInfoRetrievalDialog is an indeterminate progress dialog whose cancel stops the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case kTrackInfoDialog:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
			return builder.create();

		case kTrackInfoRetrievalDialog:
			final ProgressDialog trackInfoRetrievalDialog = new ProgressDialog(this);
			trackInfoRetrievalDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoRetrievalDialog.setIndeterminate(true);
			trackInfoRetrievalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						// Removing the dialog discards it, so the next info request creates a new
						// one.
						removeDialog(kTrackInfoRetrievalDialog);
					}
				}
			});

			return trackInfoRetrievalDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the fields; for the progress dialog
	 * it starts the fetch that later replaces it with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each section's heading, divider and text are hidden when that value is empty, so only
		// fields with content appear.
		case kTrackInfoDialog:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (trackTitle != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitle.setText(trackInfoTitle);
						} else {
							trackTitle.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is restored in a posted runnable because the new text
							// must be laid out before scrollTo can reach the saved offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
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

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}

			break;

		case kTrackInfoRetrievalDialog:
		{
			final AudioItem ti = trackInfoItem;

			if (ti != null) {
				// A live stream gets a status fetch unless its URI is the one that failed last
				// time, in which case the dialog opens with just the title and description.
				if (ti.type.isLiveStream()) {
					if (isDifferentFromLast(ti.uri)) {
						trackInfoItem = ti;

						StreamInfoTask.Listener trackInfoCallback = new StreamInfoTask.Listener() {
							@Override
							public final void onStreamInfo(StreamInfoTask task, AudioItem item, DownloadResult result) {
								// A status page that could not be read comes back as the empty result.
								if (result == DownloadResult.empty()) {
									onError(ti.uri, null);
								} else {
									showTrackInfo(ti, result);
								}
							}

							// Records the failing URI so the next request for this stream skips
							// the fetch, then shows the dialog without status.
							public final void onError(String uri, String msg) {
								lastBadHtml = uri;
								showTrackInfo(ti, DownloadResult.empty());
							}
						};

						MetadataTask task = new MetadataTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[] { ti.uri });
					} else {
						showTrackInfo(ti, DownloadResult.empty());
					}
				} else {
					trackInfoItem = ti;

					// Local and remote files are read for tags. Success opens the info dialog,
					// while failure only closes the progress dialog.
					StreamInfoTask.Listener trackInfoCallback =
							new StreamInfoTask.Listener() {
								@Override
								public final void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
									// A file that could not be read comes back without tags.
									if (tags == null) {
										onError(null);
									} else {
										onSuccess(tags.title, tags.artist, tags.album, tags.year);
									}
								}

								public final void onSuccess(String title, String artist, String album, String year) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(kTrackInfoRetrievalDialog);

									// An empty tag title falls back to the playlist item's title.
									trackInfoTitle = (title != null && title.length() > 0) ? title : ti.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = ti.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(kTrackInfoDialog);
								}

								public final void onError(String msg) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(kTrackInfoRetrievalDialog);
								}
							};

					if (ti.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;

						try {
							String from = ti.uri;

							// For an asset, a non-empty folder is prefixed. For example,
							// folder "audio" and uri "t.mp3" open "audio/t.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								from = playlist.folder + "/" + from;
							}

							AssetFileDescriptor afd = getAssets().openFd(from);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run()
									{
										removeDialog(kTrackInfoRetrievalDialog);
										fillTrackInfo(ti, DownloadResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(kTrackInfoDialog);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[] { ti.uri });
					}
				}
			} else {
				// With no item there is nothing to fetch, and the posted removal runs after the
				// current showDialog call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(kTrackInfoRetrievalDialog);
						}
					});
				}
			}

			break;
		}
		}
	}

	/**
	 * True for any URI other than the last failed one; a null URI gives false.
	 */
	private boolean isDifferentFromLast(String uri)
	{
		boolean value = (uri != null && !uri.equals(lastBadHtml));

		return value;
	}

	/**
	 * Stops the info fetch and the blinking and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		blinkController.stop();

		super.onDestroy();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current toast. Null or empty
	 * messages are skipped.
	 */
	private void showToast(String message)
	{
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// Refresh saves the list position and then rebuilds the playlist through the manager.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String itemName = "";

			// Share text is the service's now-playing text while it has a prepared track, plus the
			// URI for a remote item. Otherwise it is built from the local current item, and when
			// it is empty the app name is used.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					itemName = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (itemName.length() > 0) {
							itemName += " ";
						}

						itemName += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemName = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (itemName.length() == 0) {
				itemName = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}

			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemName);
			startActivity(shareIntent);
			handled = true;

			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat choices from the menu apply only when a playlist exists, and no toast is shown.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventAction()
	{
		String value = "Audio".toLowerCase() + "_event";

		return value;
	}

	/**
	 * The position is saved here so that a playlist reload or recreation can scroll back to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Coming back to an expandable playlist expands it again if the last status was EXPANDED, or
	 * reloads the saved file with the one-day limit if it was SAVED; other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio589148_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageLimit = kMetadataTracksTTL;
				startPlaylistLoad(ageLimit);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(kGettingTrackInfo, trackInfoItem);
		}

		outState.putString(kLastBad7HTMLInfo, lastBadHtml);
		outState.putBoolean(kShowingTrackInfo, showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(kTrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(kTrackInfoTitle, trackInfoTitle);
		outState.putString(kTrackInfoAlbum, trackInfoAlbum);
		outState.putString(kTrackInfoArtist, trackInfoArtist);
		outState.putString(kTrackInfoYear, trackInfoYear);
		outState.putString(kTrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(kTrackInfoDescription, trackInfoDescription);

		outState.putBoolean(kStartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(kNeedRefreshAction, needRefreshAction);
		outState.putBoolean(kPlaylistIsExpandable, playlistIsExpandable);
		outState.putString(kStatusTextAudio, statusText);
		outState.putInt(kPendingRequestCode, pendingPermissionType);
		outState.putInt(kPendingRingtoneType, pendingRingtoneType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = resolveShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);

		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored preference wins. getSavedShuffleMode returns null only when getPrefs returns
	 * null, so only then do the playlist, the service and finally SEQUENTIAL act as fallbacks.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode value = getSavedShuffleMode();

		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode value = getSavedRepeatMode();

		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that an instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;

		Object result = super.onRetainCustomNonConfigurationInstance();

		return result;
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, and scrolls to the
	 * saved row. It then handles any autoplay request: the track starts only when the service is
	 * stopped, or paused on a different playlist, so playback already under way is left alone.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589148);
			recyclerView.setAdapter(adapter);
			((PlaylistAdapter)adapter).setCacheService(cacheService);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean sameList = false;

			if (autoPlayTrack >= 0) {
				Playlist service_playlist = audioService.getPlaylist();
				sameList = playlist.isSamePlaylist(service_playlist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}

				// The requested track is cleared even when playback was not started, so it is
				// tried at most once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist service_playlist = audioService.getPlaylist();
				sameList = playlist.isSamePlaylist(service_playlist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Stored text that names no ShuffleMode makes valueOf throw; a missing key reads as
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String stringValue =
					prefs.getString(kPlaylistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			value = Playlist.ShuffleMode.valueOf(stringValue);
		}

		return value;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String stringValue =
					prefs.getString(kRepeatModeKey, Playlist.RepeatMode.OFF.name());
			value = Playlist.RepeatMode.valueOf(stringValue);
		}

		return value;
	}

	/**
	 * Installs a playlist with only its name, source, modes and owner as the manager's current
	 * one. The resource ids are passed so the manager can expand the tracks and save the result,
	 * and it answers with PLAYLIST_EXPANDED or ERROR. The spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.SylaTia.Audio589148.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio589148_PlaylistManager.class);

		Playlist.PlaylistExpander configurator =
				new Playlist.PlaylistExpander(this);

		configurator.name = "Audio589148/playlist_10";
		configurator.source = Playlist.PlaylistSource.AUTOMATIC;
		configurator.shuffleMode = resolveShuffleMode();
		configurator.repeatMode = resolveRepeatMode();
		configurator.ownerClassName = this.getClass().getName();

		Playlist newPlaylist = configurator.build();

		Audio589148_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio589148_track_files);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio589148_track_titles);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio589148_track_descriptions);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio589148_track_types);

		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589148_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Sets and applies the mode on the local list and on the service's list, updates the icon and
	 * stores the mode in preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist currentPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;

				if (playlist != null) {
					// A service list that already has the local order, such as the same instance
					// just shuffled above, is not shuffled a second time, so the two orders stay
					// in step.
					shuffle = !currentPlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				String stringValue = mode.name();
				editor.putString(kPlaylistModeKey, stringValue);
				// commit writes synchronously, so the new mode is stored before resolveShuffleMode
				// next reads it.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode under kRepeatModeKey.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				String stringValue = mode.name();
				editor.putString(kRepeatModeKey, stringValue);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint to primary; SEQUENTIAL, and any other value, restores the
	 * shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the repeat icon tinted secondary, ALL_TRACKS the same icon tinted
	 * primary, and ONE_TRACK the repeat-one icon tinted primary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (mode) {
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The manager saves whatever playlist is set as current, so setCurrentPlaylist must come
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.SylaTia.Audio589148.PlaylistManager.action.SAVE",
				null,
				this,
				Audio589148_PlaylistManager.class);

		serviceIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589148_playlist.json");

		Audio589148_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * The shared file holding shuffle and repeat. List position and track state use getPreferences
	 * instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(kPreferenceFile, Context.MODE_PRIVATE);

		return prefs;
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// Stores the first fully visible row, with -1 (no such row) stored as 0, together with
			// the playlist's player state and current index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(kListIndexKey, index);

					if (playlist != null) {
						editor.putString(
								kPlayerStateKey,
								playlist.playerState.name());
						editor.putInt(
								kCurrentTrackKey,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Scrolls to the stored row, or to the top when none was stored.
			int index = prefs.getInt(kListIndexKey, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, even while paused or stopped; it does not
	 * check that audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean value = (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));

		return value;
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so the text is still saved
	 * and compared later.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlinking()
	{
		// Blinking is stopped only once the time view has been looked up, and the view is then
		// left visible.
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With a status result, the song title goes below
	 * the item title, and the status text lists online state, listener counts and bitrate. For
	 * example, item "Radio" and song "Tune" give "Radio", a blank line, then "Tune". With the
	 * empty result only the title and description are set, and the status text is empty.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		String text = "";

		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0) {
				// With a song title, the title becomes the item title, two line separators, and
				// then the song title.
				trackInfoTitle = item.title + newline +
						newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero status reads as online.
			text = getString(result.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);

			text += newline + getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners);

			text += newline + getString(R.string.metadata_peak_listeners,
					result.peakListeners);

			text += newline + getString(R.string.metadata_max_listeners,
					result.maxListeners);

			text += newline + getString(R.string.metadata_bitrate,
					result.bitrate);
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state right away, then posts the dialog change to the handler, where the
	 * progress dialog is replaced by the filled-in info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(kTrackInfoRetrievalDialog);

					fillTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(kTrackInfoDialog);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Preference file for the shuffle and repeat modes; it is separate from the activity's own
	 * preferences.
	 */
	static final private String kPreferenceFile = "com.SylaTia.AudioActivity";
	/**
	 * Keys for the saved instance state that onSaveInstanceState writes and onCreate reads.
	 */
	static final private String kStatusTextAudio = "StatusText";
	static final private String kPendingRequestCode = "PendingRequestCode";
	static final private String kPendingRingtoneType = "PendingRingtoneType";
	static final private String kShowingTrackInfo = "ShowingTrackInfo";
	static final private String kLastBad7HTMLInfo = "LastBad7Html";
	static final private String kGettingTrackInfo = "GettingTrackInfo";

	static final private String kPlaylistIsExpandable = "PlaylistIsExpandable";

	private static final String kTrackInfoTitle = "TrackInfoTitle";
	private static final String kTrackInfoAlbum = "TrackInfoAlbum";
	private static final String kTrackInfoArtist = "TrackInfoArtist";
	private static final String kTrackInfoYear = "TrackInfoYear";
	private static final String kTrackInfoDescription = "TrackInfoDescription";
	private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String kTrackInfoScrollY = "TrackInfoScrollY";
	static final private String kNeedRefreshAction = "NeedRefreshAction";
	static final private String kStartProgressWhenActionReady = "StartProgressWhenActionReady";

	/**
	 * Keys in the activity's own preferences, written by saveListPosition.
	 */
	static final private String kPlayerStateKey = "playerState";
	static final private String kCurrentTrackKey = "currentTrack";
	static final private String kListIndexKey = "listIndex";
	/**
	 * Keys in kPreferenceFile that hold enum names.
	 */
	static final private String kPlaylistModeKey = "PLAYLIST_MODE";
	static final private String kRepeatModeKey = "REPEAT_MODE";

	static final private String kFromNotification = "fromNotification";
	/**
	 * Context menu group ids. Each must be unique, because the group alone selects the action in
	 * onContextItemSelected.
	 */
	static final private int kTrackInfoGroup = 6;

	private Toast toast = null;
	private static final int kRingtoneGroup = 1;
	private static final int kNotificationGroup = 2;
	private static final int kAlarmGroup = 3;
	private static final int kShareGroup = 4;
	private static final int kDownloadGroup = 11;
	private static final int kDownloadLaterGroup = 12;
	private static final int kEnqueueGroup = 13;
	private static final int kPlayGroup = 15;
	private static final int kPauseCurrentGroup = 16;
	private static final int kStopCurrentGroup = 17;
	private static final int kResetStateGroup = 18;
	private static final int kRemoveDownloadGroup = 19;

	/**
	 * Ids for showDialog and onCreateDialog; each fixes which dialog is built and prepared.
	 */
	private static final int kTrackInfoDialog = 2;
	private static final int kTrackInfoRetrievalDialog = 3;

	/**
	 * Sound types passed to SetRingtoneService. Alarm is 4, while its request code kAlarmType is
	 * 3.
	 */
	private static final int kSoundTypeRingtone = 1;
	private static final int kSoundTypeNotification = 2;
	private static final int kSoundTypeAlarm = 4;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well inside int range before widening to long.
	 */
	private static final long kMetadataTracksTTL = 1000 * 60 * 60 * 24;
}
