/*
 * Runs an audio playlist screen: tracks are listed in a RecyclerView, AudioService is bound for
 * playback and AudioCacheService for downloads, and the player controls, seek bar and row states
 * are kept in step with both. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by Audio590162_PlaylistManager in the background, which answers with
 * local broadcasts handled by PlaylistManagerReceiver. Playback changes arrive at
 * AudioServiceReceiver and drive the buttons, title, time labels and blink timer, while
 * CacheSyncTask brings the rows' cache records in line with storage and with the service's current
 * track. onStart binds both services and registers the four receivers, and onStop unbinds and
 * unregisters them, so the service fields can be null and are checked where they are read. Shuffle
 * and repeat choices are written to the activity's own preferences and read back from there before
 * the playlist's own modes.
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
import android.content.res.Resources;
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

public class Audio590162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Appended to the lowercased type name in getEventName, which gives "audio_event".
     */
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Reconciles each playlist entry's cache record with the storage state and the audio service,
     * on a worker thread. The activity field must be set before execute(), since doInBackground
     * dereferences it without a null check. The Boolean result says whether any record changed,
     * and that decides whether the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read on the worker thread in doInBackground and again on the main thread in
         * onPostExecute, so the task keeps the activity for its whole run.
         */
        Audio590162 activity;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            // Turns true as soon as any record is changed through setDownloaded or setState, and
            // is returned boxed as the task's Boolean result.
            boolean dirty = false;

			// Without a playlist or a bound cache service the whole pass is skipped and false
			// comes back, so the list is not redrawn.
			final Playlist list = activity.playlist;
			if (list != null && activity.cacheService != null) {
				// Both storage checks are taken once before the loop, so every item in one pass is
				// judged against the same storage state.
				final boolean storageReadable = StorageState.isReadable();
				final boolean storageWritable = StorageState.isWritable();

				// If there is an audio service...
				if (activity.audioService != null) {
					// lastItem is the service's current item only when the service holds this same
					// playlist; trackIsLast is then only acted on together with
					// showingThisPlaylist, so rows of another playlist are never treated as the
					// current track.
					final boolean showingThisPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem lastItem = showingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int playlistLen = list.size();
					// isCancelled is checked before each item, so cancel(true) from startCacheSync
					// or onStop ends the pass between two items; null items are skipped.
					for (int i = 0; !isCancelled() && (i < playlistLen); i++) {
						final AudioItem item = list.getItem(i);
						if (item != null) {
							final String url = item.uri;
                            final boolean trackIsLast = item.isSameAs(lastItem);

							// If the track is in the cache...
							if (activity.cacheService.contains(url)) {
								// getItem is called only after contains has confirmed a record for
								// this url.
								final CacheItem cacheItem = activity.cacheService.getItem(url);

                                // If the track is pinned...
								if (cacheItem.downloaded) {
                                    // If storage is unreadable, or if the track cannot be pinned...
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // A pin is kept only while storage is readable and the cached
                                        // file exists on disk; losing either one drops the pin.
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If storage is readable, and the track can be pinned...
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A DOWNLOADED entry is pinned when storage is readable and its
                                        // file exists, and is reset to NONE otherwise. Both
                                        // outcomes change the row, so dirty is set either way.
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // The state is taken from the record fetched above, after the pin
                                // checks may already have called setDownloaded or setState for it.
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when storage is writable, and
                                // never for a non-downloadable item or a stream source.
                                if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
                                    // A queued download is started here, so items queued while
                                    // storage was not writable begin once a later pass finds it
                                    // writable.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // A row left in PLAYING or STREAMING is reset to STOPPED when
                                    // the service is on another playlist or on another track, e.g.
                                    // after the user started a different list elsewhere.
                                    if (!showingThisPlaylist || !trackIsLast) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
							}

							// If this playlist is playing in the service and this is its current track...
                            if (showingThisPlaylist && trackIsLast) {
								// This block runs whether or not the track has a cache record, so
								// the current track gets a PLAYING, STREAMING or PAUSED state
								// written even without an earlier entry; a stopped service writes
								// nothing here.
								if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setState(url, newState);
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
						}
					}
				}
				else {
                    // Without a bound audio service only the pin checks run; playing, streaming
                    // and queued states are left untouched.
                    final int playlistLen = list.size();
                    for (int i = 0; !isCancelled() && (i < playlistLen); i++) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);

                                // If the track is pinned...
                                if (cacheItem.downloaded) {
                                    // If storage is unreadable, or if the track cannot be pinned...
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If storage is readable, and the track can be pinned...
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
			}
			else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

            // The primitive is boxed to Boolean, which onPostExecute casts back.
            return dirty;
		}

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The cast cannot meet null because doInBackground always returns a boolean; the
            // redraw needs the task not cancelled, a change made and a recycler view present.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && (result.booleanValue() == true) && (activity.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled pass does not redraw, and any records it already changed in the cache
         * service stay changed.
         */
        @Override
        protected final void onCancelled() {
        }
	}

	/**
	 * Applies playback broadcasts from AudioService to the player controls and list; registered in
	 * onStart, unregistered in onStop, and every broadcast is dropped unless the service holds
	 * this same playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final boolean showingThisPlaylist = isPlayingThisPlaylist();
			if (!showingThisPlaylist) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
				final int playerType = intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// and NullPointerException when the STATE extra is missing.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button, starts
                    // the blink, and blanks the title unless it already reads the no-track text.
                    case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

                        setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
                        startBlinking();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text straight away and passes
					// true, so the pause button shows before playback has begun.
					case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

						updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
						break;
					// Playing goes through updateNowPlayingUi, which reads the duration and
					// position and schedules progressUpdater.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
                        startBlinking();
						break;
					// Paused stops the blink timer instead of starting it, while every other
					// handled state starts it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					default:
						break;
				}

                // Rows draw their play state, so the whole list is redrawn after each state
                // broadcast; recyclerView is used without a null check here.
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

                return;
			}

			// The audio position changed...
			if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used both for the bar and, formatted by TimeFormatter, for
					// the time label; the broadcast is dropped while the seek bar has not been
					// looked up.
					final int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

				return;
			}
			
			if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string; a real text is
				// blanked when the service is Stopped and the title shows something other than
				// no-track, so a stale title from the last track is cleared.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changes need no work here, since the following state broadcasts update the
            // screen.
            if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

			// We received an asynchronous error message from the service...
			if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is; otherwise the error replaces the track
				// title.
				final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

				return;
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE, LOADED and ERROR actions and
	 * unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show their track's download state, so every cache broadcast redraws the list. A
			// loaded cache is checked against the files on disk. An error shows its message, which
			// the service puts in ERROR_MESSAGE or, for a download, in FILE.
			final String action = intent.getAction();
			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				// A freshly loaded cache may hold records that no longer match the disk, so a sync
				// pass is started.
				startCacheSync();
			}
			else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				// showToast ignores null and empty text, so an error that carries neither extra
				// shows nothing.
				showToast((errorMessage != null) ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}

			final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A running sync is cancelled and a new one started over the current playlist.
	 */
	private void startCacheSync() {
		// cancel(true) may interrupt the running worker; a new task is built each time because an
		// AsyncTask instance can be executed only once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The activity must be set before execute, since doInBackground reads it on the worker
		// thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Both results of SetRingtoneService return at once and leave this screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The service is done, and successfully set the ringtone...
			if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			// There was an error setting the ringtone...
			if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Handles Audio590162_PlaylistManager broadcasts: a loaded or expanded playlist replaces the
	 * one on screen with the current repeat and shuffle modes kept, and failures only end the
	 * refresh spinner or start an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The playlist is loaded...
			if ("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the playlist field is replaced: true when the service has no
				// playlist or holds the same playlist as the old local one, which decides whether
				// the service is handed the new object below.
				final boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio590162.this.playlist)));

				// The modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to the old playlist's own values.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// First get the new playlist.
				Playlist newPlaylist = Audio590162_PlaylistManager.getCurrentPlaylist();

				// A null result from the manager leaves the current playlist, adapter and service
				// untouched.
				if (newPlaylist != null) {
					Audio590162.this.playlist = newPlaylist;

					// Preserve the repeat mode and shuffle mode.
					Audio590162.this.playlist.repeatMode = mode;
					Audio590162.this.playlist.shuffleMode = shuffle;

					// The field already holds the new list at this point, so syncServicePlaylist
					// compares the service's list against the new object as well as passing it in.
					syncServicePlaylist(Audio590162.this.playlist);
					refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager under the same file
                    // name.
                    savePlaylist();

					// Registering again hands the service the new object. As everywhere else in
					// this class, retryCount goes back to 0 after each setPlaylist call.
					if (playingThisPlaylist) {
						// Register the new playlist with the service.
						audioService.setPlaylist(Audio590162.this.playlist);
                        audioService.retryCount = 0;
					}

					// After the swap the controls are refreshed, and a paused service on this
					// playlist gets its blink stopped so the time label stops flashing.
					updateNowPlayingUi();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}

				return;
			}

            if ("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from file is rebuilt from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
                return;
            }

			// The playlist expanded...
			if ("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, without savePlaylist, since expandPlaylist
				// already asks the manager to save after expanding.
				final boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio590162.this.playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// First get the new playlist.
				final Playlist newPlaylist = Audio590162_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					Audio590162.this.playlist = newPlaylist;

					// Preserve the repeat mode and shuffle mode.
					Audio590162.this.playlist.repeatMode = mode;
					Audio590162.this.playlist.shuffleMode = shuffle;

					syncServicePlaylist(Audio590162.this.playlist);
					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingThisPlaylist) {
						// Register the new playlist with the service.
						audioService.setPlaylist(Audio590162.this.playlist);
                        audioService.retryCount = 0;
                    }
				}

				// The spinner is stopped even when no playlist came back, so it never keeps
				// running after an expansion finishes.
				stopRefreshAnimation();
				return;
			}

            if ("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.SylaTia.Audio590162.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; valueOf throws for any other
                    // string, and only ERROR_EXPANDING has an effect, ending the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Set from Playlist.isExpandable over the track type and file arrays; it picks the load path
     * in onCreate, the save in onStop and the reload in onRestart, and is kept in the instance
     * state.
     */
    private boolean playlistExpandable;

	/**
	 * When set, the first track is started once the service is bound or the list is refreshed, and
	 * it is cleared when used.
	 */
	private boolean autoPlayPending;

	private static boolean firstLaunch = true;

    /**
     * Receivers go through the local broadcast manager, so only broadcasts sent inside this app
     * reach them.
     */
    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds the running sync pass so startCacheSync and onStop can cancel it; null after onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 until onCreate resolves it through AppInfo; passed to AppInfo.getAppName for the fallback
     * share text.
     */
    int themeId = -1;

    /**
     * Remember which sound request and which track wait for a permission answer; -1 means nothing
     * is pending, and both are kept in the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;

    /**
     * Default tint for the controls until applyThemeColors replaces it; also used for an active
     * shuffle or repeat icon.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat icons, also replaced by applyThemeColors.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
	/**
	 * Background of the music controls, set only when a swatch color other than -1 arrives.
	 */
	private int toolbarSwatchColor;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBinding turns true when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	/**
	 * Same bound and binding pair as for the audio service, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdController pendingCache;

	/**
	 * The list on screen; it is replaced by manager broadcasts and by the service's own copy in
	 * onServiceConnected, so other code should not hold on to an old reference.
	 */
	private Playlist playlist;

    /**
     * The one file name the manager is given for load, save, expand and the load intent built for
     * downloads.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Audio590162_playlist.json";

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
	 * dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Each flag gates its entry in the context menu and is checked again when the entry is picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareOptionEnabled = true;

	/**
	 * The views below are looked up lazily by their setters; onStop clears seekBar and
	 * trackTitleView so the next screen state looks them up again.
	 */
	private TextView currentTimeView, totalTimeView;
	private SeekBar seekBar;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, compared with the no-track string and saved as
     * StatusText.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Created on the main thread with the activity, so work posted to it runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Uri of the last live stream whose info came back without metadata; isNewBadHtml compares
	 * against it so the same stream is not fetched again, and it is saved across recreation.
	 */
	private volatile String lastBadHtml;

	/**
	 * Display rotation read once in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none; it is played once the service and
	 * list are ready and then reset.
	 */
	private int autoPlayIndex = -1;

	/**
	 * True while the track info dialog is open; together with the fields below it is saved and
	 * restored so the dialog shows the same content after recreation.
	 */
	private boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Flips on every blink tick; the tick shows the label when it is true and hides it when false.
	 */
	private boolean blinkVisible = false;

	// Toggles the visibility of the current time while the player is not playing.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick sets the visibility from blinkVisible and then flips it, so consecutive ticks
		// alternate visible and invisible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
	 * Updates the seek bar and the current time, and reschedules itself
	 * once a second while the track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a bound service the runnable does nothing and is not rescheduled.
			if (audioService != null) {
				SeekBar seekBar = Audio590162.this.seekBar;
				if (seekBar != null) {
                    // Read once per tick so the bar and the label show the same position.
                    int position = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position, and the label then shows
                    // 0:00. The runnable stops rescheduling itself as soon as the service is not
                    // playing.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Set the timer to run 1 second from now.
                        seekBar.postDelayed(this, 1000);
                    }
                }
			}
		}
	};

	/**
	 * Looks the label up only on first use; when the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if ((currentTimeView != null)) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total duration label.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if ((totalTimeView != null)) {
            totalTimeView.setText(text);
        }
	}

    private void setTrackTitle(String text) {
        // statusText is stored before the view check, so it holds the text even when the title
        // view is absent.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if ((trackTitleView != null)) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Returns "audio_event": the lowercased "Audio" joined to EVENT_NAME_SUFFIX.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * Request codes 1 to 3 name the sound type in both the storage permission request and
	 * pendingRequestCode; onRequestPermissionsResult maps each back to its RingtoneManager type.
	 */
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Result code of the system write settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private SharedPreferences getActivityPrefs() {
            // A private preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list
            // position uses getPreferences, a different file.
            return this.getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the share line for one item: with title "Rain", artist "Band" and year "1999" but no
     * album it gives "Rain (Band, 1999)", followed by a space and the uri for a remote item; with
     * no title it uses the uri alone, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if ((item != null) ) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlayingText = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean haveArtist = (artist != null) && (artist.length() > 0);
                final boolean haveAlbum = (album != null) && (album.length() > 0);
                final boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void startBlinking() {
        // Starts the blink only when both the controller and the time label exist, and makes the
        // label visible at the start.
        final BlinkController controller = blinkTimer;
        final TextView view = currentTimeView;
        if ((controller != null) && (view != null)) {
            controller.start();
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the radio item that matches the current shuffle and repeat modes each time the menu
     * is shown; an unknown mode leaves the off items checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = R.id.shuffle_mode_off;
                switch (mode) {
                    case SEQUENTIAL:
                        modeItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        modeItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem shuffleOption = submenu.findItem(modeItemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu submenu = repeatSubmenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOption = submenu.findItem(modeItemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Loads the content ad again into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative indexes are ignored; otherwise the tapped row is started through playTrackAt.
     */
    @Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, adding each entry only when its flag allows it and
     * the ringtone entry only on a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id tells onContextItemSelected which action was picked, and the item id
        // carries the list position: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share, 11 download and play, 12 download, 13 cancel download, 19 delete
        // download. An invalid position gets no menu.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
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

        // A remote file can be downloaded (and played), its running download cancelled and its
        // downloaded copy deleted.
        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
            // Without a bound cache service the state counts as NONE, so the row offers download
            // entries rather than cancel or delete.
            final CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if ((cacheService != null) && cacheService.isDownloaded(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion because the adapter is
                // refreshed when the expanded list arrives, and refreshTrackList scrolls back to
                // it.
                handled = true;
                // Before refreshing or expanding the list, save the current location.
                saveListPosition();
                // Now start refreshing or expanding the list.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // The stop request goes to the service as a started-service intent with the
                    // service's own stop action.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                handled = true;
                String nowPlayingText = "";

                // Share text is taken from the service when it is prepared, ignoring the no-track
                // placeholder; otherwise from the playlist's current item; otherwise the app name
                // goes into listening_to.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                handled = true;
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or removed card returns false.
	 */
	private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

	/**
	 * Below API 23 there is no runtime check and the answer is true.
	 */
	private boolean canWriteSettings() {
		Boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Records the request, then either asks for storage permission, after a rationale dialog when
	 * the system wants one, or applies the sound at once when permission is already held; the
	 * permission answer comes back through onRequestPermissionsResult with the same request code.
	 */
	private void requestSetAsSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system request, using
                                // the stored code; any other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590162.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio590162.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio590162.this.pendingRequestCode = -1;
                                        Audio590162.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio590162.this.pendingRequestCode = -1;
                                Audio590162.this.pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes other than 1 to 3 apply nothing, but the pending request is cleared either
            // way.
            switch (requestCode) {
                case REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the request and offers the system write settings screen for this package;
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS retries requestSetAsSound with the stored
     * values once the permission is there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                Audio590162.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio590162.this.pendingRequestCode = -1;
                                Audio590162.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
        ,
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio590162.this.pendingRequestCode = -1;
                Audio590162.this.pendingTrackIndex = -1;
            }
        }
        );

    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, clickListener)
		        .setNegativeButton(android.R.string.cancel, clickListener)
		        .setOnCancelListener(cancelListener)
		        .create().show();
	}

    private boolean isPlayingThisPlaylist() {
        // True only when a service and a local playlist both exist and are the same playlist; it
        // does not check whether anything is playing.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing is reported and the service holds this
        // playlist; in every other case the play button shows.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {
        Boolean result = true;

        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the local list and to the service's list; the service's list is
     * reshuffled only when its order differs from the local one, so both can keep the same
     * shuffled order. The choice is committed to the activity preferences under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // If there is a local playlist...
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If there is an audio service with a playlist...
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current icon tinted with the accent color, SEQUENTIAL resets the icon and
     * uses the toolbar icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            int color = toolbarIconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon and commits it under
     * REPEAT_MODE; a toast shows only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Each mode picks its icon and tint; ALL_TRACKS first applies the theme's primary color, which
     * the accent filter at the end then replaces.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatToggle = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            int color = toolbarIconColor;
            switch (mode) {
                case OFF:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ONE_TRACK:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Whether the cached file at the given path exists.
    private boolean isCachedFileAvailable(String path) {
        // The path is taken relative to the cache service's directory; a null or empty path or an
        // unbound cache service gives false without touching the disk.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getDirectory(), path).exists();
    }

	/**
	 * True for any non-null uri other than the last stream that came back without metadata.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

    // Hands the given playlist to the audio service, carrying over the service's current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist the new one is handed over directly; when the service's
        // list matches the local one only the player state is copied; when it is another playlist
        // altogether nothing is handed over. Otherwise the current track is carried over: if the
        // service's index no longer points at its current item, that item is looked up in the new
        // list by item and then by uri, and a valid index is set.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so saved state and rows reflect
                // what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A swatch other than -1 becomes the accent color; -1 falls back to the primary color of the
     * toolbar theme. The icon color is then the toolbar theme's secondary color, with the accent
     * passed as the second argument, and both colors tint the controls and labels.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            accentColor = swatchColor;
        }
        else {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }

        toolbarIconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in turn storage, playlist, a valid index, not a live stream, and telephony for a
     * ringtone, showing a message and stopping at the first failure; then SetRingtoneService gets
     * the item, playlist folder and sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageWritable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The toast is made once with empty text and then reused; null or empty text shows nothing.
	 */
	private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * The refresh item is kept only when refreshActionNeeded is set; a spinner asked for before
	 * the menu existed, recorded in progressWhenReady, starts here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * The manager's current playlist is set to this list before the service starts, so the save
	 * works on this object; the answer arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.SylaTia.Audio590162.PlaylistManager.action.SAVE", null, this, Audio590162_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
		Audio590162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Sets an empty shell playlist with the current modes and this class name as id as the
	 * manager's current list, then asks the manager to fill it from the four resource arrays and
	 * save it afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts
	 * now.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.SylaTia.Audio590162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590162_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio590162/playlist_34";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		final Playlist newPlaylist = expander.build();
		Audio590162_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590162_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590162_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590162_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590162_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

    /**
     * Handles the player controls; play, pause and stop go to the service as started-service
     * intents and need a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this list before play, and the track index sent is the
                // list's current index or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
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
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local list's cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

	/**
	 * The item id is the list position and the group id the action chosen in
	 * onCreateItemContextMenu; an id of -1 goes to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        final int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem contextItem;
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write settings access is checked before the storage permission, so a sound
                    // request can pass through the write settings screen and then the storage
                    // prompt.
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE, listPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE, listPosition);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION, listPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION, listPosition);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_CODE_EXTERNAL_STORAGE_ALARM, listPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_ALARM, listPosition);
                    }
                }
                break;
            case 4:
                if (!shareMenuEnabled) {
                    break;
                }

                if (playlist != null) {
                    contextItem = playlist.getItem(listPosition);
                    if (contextItem != null) {
                        String nowPlayingText = buildNowPlayingText(contextItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                        }

                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case 6:
                if (playlist == null) {
                    break;
                }
                contextItem = playlist.getItem(listPosition);
                if (contextItem == null) {
                    break;
                }

                // Start getting detailed track info for display in the dialog...
                pendingTrackItem = contextItem;
                showDialog(GETTING_TRACK_INFO_DIALOG);
                break;
            case 11:
                if (playlist == null) {
                    break;
                }
                contextItem = playlist.getItem(listPosition);
                if ((contextItem == null) || !contextItem.isCacheable() || contextItem.type.isLiveStream()) {
                    break;
                }

                // Builds a PendingIntent that plays this track through AudioService and hands it
                // to the download, so playback starts from the downloaded file; each PendingIntent
                // gets its own request code from IdGenerator so the two are not merged.
                int startCurrentActivityId = IdGenerator.next();
                final Playlist activityPlaylist = playlist;
                final String trackTitle = contextItem.title;

                final Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", listPosition);
                playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                if (activityPlaylist != null) {
                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", activityPlaylist.id);
                }
                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio590162_PlaylistManager.getActionPrefix());

                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
                }

                // A load intent for this playlist file goes along under PLAYLIST_LOAD_INTENT,
                // wrapped in its own PendingIntent.
                Intent onPlaylistLoaded = Audio590162_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILENAME);
                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), onPlaylistLoaded, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, startCurrentActivityId,
                        playIntent, 0);

                // Without a PendingIntent the download is not started and an error is shown.
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise the same download with
                // autoplay is requested by a started-service intent.
                if (cacheService != null) {
                    cacheService.download(contextItem.uri, false, true, autoPlayIntent);
                }
                else {
                    final Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", contextItem.uri);
                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (playlist == null) {
                    break;
                }

                contextItem = playlist.getItem(listPosition);
                if ((contextItem == null) || !contextItem.isCacheable() || contextItem.type.isLiveStream()) {
                    break;
                }

                // A plain download without autoplay, by direct call or by started-service intent.
                if (cacheService != null) {
                    cacheService.download(contextItem.uri);
                }
                else {
                    final Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", contextItem.uri);
                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                contextItem = playlist.getItem(listPosition);
                if (contextItem != null) {
                    cacheService.cancelDownload(contextItem.uri);
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the track at this position.
                playTrackAt(listPosition);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the position is
                // its current track.
                if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(listPosition)) {
                    break;
                }

                // The retry count is reset and auto resume turned off before pausing.
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            case 17:
                if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(listPosition)) {
                    break;
                }

                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            case 18:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // Set only when a position was actually reset, so the list is redrawn just then.
                boolean needNotify = false;
                // When the service plays this list at its current track, it rewinds to 0 and the
                // kept position is reset. Otherwise only the position is reset, and only when
                // there is a cache service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(listPosition), 0);
                    }
                    needNotify = true;
                }
                else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(listPosition), 0);
                    needNotify = true;
                }

                if (needNotify) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist == null) {
                    break;
                }

                contextItem = playlist.getItem(listPosition);
                if (contextItem == null) {
                    break;
                }

                // A bound cache service deletes directly; otherwise a DELETE intent is started for
                // the same uri.
                if (cacheService != null) {
                    cacheService.delete(contextItem.uri);
                }
                else {
                    final Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", contextItem.uri);
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports handled, even when a guard above made it do nothing.
        return true;
    }

    /**
     * Moves the local list to the position first, then takes the item from the adapter and starts
     * it only when both an item and a service exist. trackTitleView is cleared so the next title
     * update looks the view up again; an unbound service is bound with the start intent and the UI
     * is refreshed from onServiceConnected.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem contextItem = (listAdapter != null) ? (AudioItem)listAdapter.getItem(position) : null;

        if ((contextItem != null) && (audioService != null)) {
            // Register the playlist with the service and start the specified track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
            startService(startIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Receives the audio service; onServiceConnected adopts or hands over the playlist and runs
     * any pending autoplay, onServiceDisconnected only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's reference and may come back null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // If this playlist is playing, update the play button and seek bar.
            updateNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has a non-empty playlist...
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If it is the same playlist, use the service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's object means the adapter and the service work on
                        // one shared list.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Otherwise give the service our playlist.
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // If started with a specific track, play that track.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Synchronize the shuffle and repeat icons with the current modes.
            updateShuffleIcon(getShuffleMode());
            // Icons are refreshed after binding because the modes can now come from the service.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Receives the cache service, loads and opens its data files, gives it to the adapter so
        // rows can show download state, and starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio590162_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        // The cache service is set to null here, so code reading it must expect null after a
        // disconnect.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            pendingCache = null;
        }
    };

	/***** Lifecycle *****/

	@Override
	public void onCreate(Bundle icicle) {
		// Layout is set by the superclass through setContentView before the lookups below.
		super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio590162_activity_title);

        // Replace the view stub with the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the music controls layout; setInflatedId(View.NO_ID) gives the
            // inflated layout no id of its own.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so setHasFixedSize lets RecyclerView skip some
		// layout work.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId is resolved only when still -1.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}

        // Restore the track info dialog state and the playlist flags.
        boolean restoredPending = false;
        // Restores what onSaveInstanceState wrote under the same keys; restoredPending marks that
        // a track info dialog or fetch was under way.
        if (icicle != null) {
            this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            restoredPending = this.showingTrackInfo;
            this.lastBadHtml = icicle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoredPending = true;
            }
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = icicle.getInt("PendingRequestCode", -1);
            this.pendingTrackIndex = icicle.getInt("PendingRingtoneType", -1);
        }

        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (startIntent != null && icicle == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of the first track is off at every create.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from its file with
        // a 24 hour age limit, or 0 when a track info dialog was restored; a fixed list is built
        // straight from the four resource arrays.
        if (!Audio590162_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590162_track_types, R.array.Audio590162_track_files);
            if (playlistExpandable) {
                this.refreshActionNeeded = true;

                final long maxItemAge = (!this.showingTrackInfo && !restoredPending) ? 86400000L : 0L; // 24 hr
                loadPlaylist(maxItemAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio590162/playlist_34";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio590162_track_files, R.array.Audio590162_track_titles,
                        R.array.Audio590162_track_descriptions, R.array.Audio590162_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy no new request is made; the flags are computed only on a
            // fresh start because a recreated activity restored them, and the spinner is shown
            // again when an expansion is running.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590162_track_types, R.array.Audio590162_track_files);
                this.refreshActionNeeded = playlistExpandable;
            }

            if (Audio590162_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the system know that the media volume buttons should control the application stream volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Only the rotation is taken from the default display.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the toolbar theme colors are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs named by TRACK_INFO_DIALOG and GETTING_TRACK_INFO_DIALOG; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running fetch, forgets the item and removes the
                        // dialog so it is built fresh next time; with no task nothing is changed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Fills the track info dialog from the trackInfo fields, hiding the heading, line and text of
     * each empty field, or starts the info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // A dialog shown while showingTrackInfo is false or without its view is left as it is.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            }
            else {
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

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
            }
            else {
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

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
            }
            else {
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

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            }
            else {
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

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                    // Restore the saved scroll position once the dialog is laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream is fetched with MetadataTask only when its uri is not the last one
                // that came back empty; a repeat shows the dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                        final MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.pendingTrackItem = item;
                final AudioLoadListener listener = new AudioLoadListener(this, item);
                // Assets are read through a file descriptor from the app's assets; every other
                // item is fetched by URL with StreamInfoTask.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        final String url = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // The path is taken relative to playlist.folder when that is set: folder
                        // "music" and url "rain.mp3" give "music/rain.mp3". Without a playlist
                        // the url is used as it is.
                        final String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened; the catch
                        // then shows the dialog with empty metadata, posted through the handler.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by StreamInfoTask from
                // their uri.
                final StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // With no pending item the progress dialog is removed on the next main loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Asks the shared parentResolver whether a parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590162_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		final String[] classNamesArray = res.getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * A swatch other than -1 colors the controls bar; the title color is then passed to
     * applyThemeColors, where it becomes the accent unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * When the write settings screen returns with permission granted, the stored request is
     * retried through requestSetAsSound; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first result is checked, as each request asks for the single storage permission;
     * the pending request is cleared for every code, the unknown ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds both services and registers the four receivers; the bound, binding and null checks
     * stop a second bind or registration when onStart runs again before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding starts the service if needed with the START action and player type 0.
            final Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio590162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio590162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateNowPlayingUi();
    }

	@Override
    public void onResume() {
        super.onResume();
	}

    /**
     * The list position is saved on every pause so refreshTrackList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync pass,
     * unbinds both services, unregisters every receiver and drops cached views, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio590162_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops any info fetch and the blink timer and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * On return to the screen an expandable list is refreshed from the manager's stored status:
	 * EXPANDED expands again, SAVED reloads with the 24 hour age limit, other statuses do nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio590162_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, flags, status text and pending sound request under the keys
     * onCreate reads; the scroll position is saved only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxItemAge) {
        Intent intent = new Intent("com.SylaTia.Audio590162.PlaylistManager.action.LOAD", null, this, Audio590162_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxItemAge);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener and
     * gives it the cache service; later calls only swap the playlist. Then the saved scroll
     * position is restored and any pending autoplay is handled.
     */
    protected void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590162);
            recyclerView.setAdapter(listAdapter);
            ((PlaylistAdapter) listAdapter).setCacheService(cacheService);
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        restoreListPosition();

        // Start autoplay if needed
        if (playlist != null) {
            // Autoplay fires only while the service is stopped, or while it is paused on a
            // different playlist. Either way the pending request is cleared, so it does not fire
            // twice.
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean isValidPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isValidPlaylist)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean isValidPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isValidPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The saved preference is read first and defaults to OFF whenever the preferences object
     * exists, so the playlist's or service's mode is used only when no preferences object comes
     * back.
     */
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getActivityPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getActivityPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 for none stored as 0, plus the playlist's player
     * state and current track, committed at once.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
	 * Set when a spinner is asked for before the refresh menu item exists, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and
     * kept in the instance state.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshItem;

    /**
     * The running info fetch, cancelled by the progress dialog and in onDestroy.
     */
    protected TrackInfoTask trackInfoTask;
    protected AudioItem pendingTrackItem;
    /**
     * Tags handed over by AudioLoadListener just before showTrackInfo, which takes and clears
     * them.
     */
    private AudioItem trackInfoTags;

	/**
	 * Clears the fetch state, then on the main thread removes the progress dialog and fills the
	 * info fields. With metadata, a title "Radio" and song "Tune" give "Radio", two line
	 * separators and "Tune", and the station summary goes into trackInfoShoutcast; without it the
	 * artist, album and year come from the tags. A live stream without metadata is remembered in
	 * lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio590162.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

                    if ((metadata != null) && (metadata != DownloadResult.empty())) {
                        final String newline = System.getProperty("line.separator");

                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + newline + newline + metadata.getSongTitle()
                                : item.title;
                        // Any non-zero status counts as online.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                        trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    if (item.type.isLiveStream() && (metadata == null || metadata == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
	}

    private void updateNowPlayingUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service on this playlist the controls are reset to zero and the no-track
            // title, the blink starts, and the rows are redrawn.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached or
                    // the title is empty or the no-track placeholder, so an error or blanked title
                    // shown by a broadcast is kept.
                    if ((this.trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String pString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        pString = "0:00";
                    }
                    setCurrentTimeText(pString);

                    int duration = audioService.getDuration();
                    pString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(pString);

                    // progressUpdater is posted only while playing, and reschedules itself from
                    // there.
                    if (audioService.isPlaying()) {
                        // Update the progress again in one second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean input) {
						// Only user drags seek; the service is asked to seek only while it holds
						// this playlist, but the label follows the drag either way.
						if (!input || (audioService == null)) {
							return;
						}
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }

	/**
	 * Without a refresh item the request is kept in progressWhenReady until onCreateOptionsMenu
	 * finds the item.
	 */
	protected void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared even without a menu item, so a spinner asked for earlier does
	 * not start later.
	 */
	protected void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Listener for live stream metadata: it passes its own item and the metadata unchanged to
	 * showTrackInfo, which treats null like empty metadata.
	 */
	public class TrackInfoLoadListener implements StreamInfoTask.Listener {

		protected AudioItem item;
		protected AndromoActivity activity;

		public TrackInfoLoadListener(AndromoActivity activity, AudioItem item) {

			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfoTask task, AudioItem trackItem, DownloadResult metadata) {

			((Audio590162) activity).showTrackInfo(item, metadata);
		}
	}

	/**
	 * Listener for AssetInfoTask and StreamInfoTask; a null result is replaced by
	 * DownloadResult.empty().
	 */
	public class AudioLoadListener implements StreamInfoTask.Listener {

		/**
		 * The row item the dialog is about, passed to showTrackInfo in place of the trackItem the
		 * task returns.
		 */
		protected AudioItem item;
		protected AndromoActivity activity;

		public AudioLoadListener(AndromoActivity activity, AudioItem item) {

			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfoTask task, AudioItem trackItem, DownloadResult metadata) {

			((Audio590162) activity).trackInfoTags = trackItem;
			((Audio590162) activity).showTrackInfo(item, ((metadata != null) ? metadata : DownloadResult.empty()));
		}
	}
}
