/*
 * Shows one playlist of audio tracks, with play controls that drive a bound AudioService and row
 * states that come from a bound AudioCacheService. onCreate either builds the list at once from
 * resource arrays or asks the playlist manager service to load or expand it. The manager's
 * broadcasts then install the list here and in the player service through PlaylistManagerReceiver
 * and updateServicePlaylist. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it, so service references and receivers exist only between
 * those calls. Shuffle and repeat modes are kept in shared preferences and read back before any
 * in-memory value. Row context menus lead to playback, downloads, sharing, track info dialogs and
 * a two-stage permission flow for setting ringtones.
 */
package com.SylaTia;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Acts as the play button, list row and context-menu listener for itself, so onClick, onItemClick
 * and onCreateItemContextMenu all run on the UI thread against the same fields.
 */
public class Audio590194 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The first three keys are written by saveListState into this activity's own preferences
	 * (getPreferences). The two mode keys go to the named file from getAppPreferences, which all
	 * instances of this activity share.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Read only on a fresh launch in onCreate, into autoPlayTrack. A missing extra gives -1, which
	 * means no auto-play.
	 */
	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// Request types and menu item groups
	public static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The REQUEST_ values serve as menu group ids: onCreateItemContextMenu adds each item with the
	 * request type as group and the track index as item id, and onContextItemSelected decodes
	 * both. The three sound types are also passed as runtime-permission request codes, so
	 * onRequestPermissionsResult can switch on them.
	 */
	public static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	public static final int REQUEST_SET_ALARM_SOUND = 3;
	public static final int REQUEST_SHARE_AUDIO = 4;
	public static final int REQUEST_TRACK_INFO = 6;
	public static final int REQUEST_CACHE_TRACK = 11;
	public static final int REQUEST_DOWNLOAD_TRACK = 12;
	public static final int REQUEST_STOP_DOWNLOAD = 13;
	public static final int REQUEST_PLAY_ITEM = 14;
	public static final int REQUEST_PLAY_ITEM_FROM_LINK = 15;
	public static final int REQUEST_PAUSE_ITEM = 16;
	public static final int REQUEST_STOP_ITEM = 17;
	public static final int REQUEST_REPLAY = 18;
	public static final int REQUEST_REMOVE_ITEM_FROM_CACHE = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult tests it apart from the
	 * REQUEST_ values.
	 */
	private static final int CONFIRM_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_RETRIEVE_TRACK_INFO = 3;

	/**
	 * One checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until a list is built or loaded. onServiceConnected may replace it with the service's
	 * own instance when both describe the same playlist, after which changes made here also reach
	 * the service.
	 */
	private Playlist playlist = null;
	private boolean pendingAutoPlay;
	/**
	 * Index to play once both the list and the service exist; -1 means none. Whichever of
	 * refreshPlaylistView or onServiceConnected reaches it first plays it and resets it.
	 */
	private int autoPlayTrack = -1;

	private AdController loader;

	private static boolean sEnabled = true;

	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshItem is found. Kept across rotation in
	 * the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for lists the
	 * playlist manager can expand.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Remember a sound request while permission dialogs or the settings screen are open, because
	 * those callbacks carry no track index. -1 in either field means nothing is pending, and both
	 * are saved in onSaveInstanceState.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyToolbarColors, which runs at the end of onCreate and
	 * again from onToolbarSwatchReady; the indicators read them when tinting.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Track info visible state
	String trackInfoTitle;
	/**
	 * The track info strings are saved in onSaveInstanceState and restored in onCreate, so a track
	 * info dialog shown again after rotation refills from them in onPrepareDialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The inflated body of the track info dialog. onSaveInstanceState reads its scroll view
	 * position, and onPrepareDialog fills its rows.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	private String statusText;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable, and onPrepareDialog
	 * restarts the fetch from it when the progress dialog is shown again.
	 */
	AudioItem pendingItem;

	private AudioService audioService;
	/**
	 * bindingInProgress is set just before bindService and serviceBound in onServiceConnected.
	 * onStop unbinds when either is set and clears both, so each onStart binds at most once.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private PlaylistCacheTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindingInProgress;

	TrackInfoTask infoTask;

	private TextView titleView;
	/**
	 * The views are looked up lazily by their setters. titleView and seekBar are reset to null in
	 * onStop (and titleView also in playTrack), so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean timeBlinkState = false;
	private final Handler handler = new Handler();

	/**
	 * Uri of the last live stream whose metadata query returned nothing. isNewBadHtml compares
	 * against it so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Theme index from AppInfo; the share actions use it to get the app name when no track text is
	 * available.
	 */
	int sourceIndex = -1;
	private int displayRotation = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Applies the mode to our list and to the service's list, then redraws the indicator, stores
	 * the mode name and shows the message if it is not empty. Menu choices pass a null message, so
	 * they change the mode without a toast; indicator taps pass one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Shuffle the service's playlist unless it is identical to ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null)
					|| !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Runs after both lists are updated, so the indicator matches the state playback will use.
		updateShuffleIndicator(mode);

		// Save preferences
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously. getShuffleMode reads this preference before
				// anything in memory, so the next tap on the indicator sees the mode just chosen.
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor. Every other mode sets the
	 * plain shuffle drawable and tints it with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int color = 0;

			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then our list, then the indicator and the stored
	 * preference. getRepeatMode reads the preference back, so later menu checks and indicator taps
	 * follow this choice.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save preferences
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK end tinted with accentColor and OFF with secondaryColor, because
	 * the filter set after the switch is the last one applied. ONE_TRACK is the only mode that
	 * uses the repeat-one drawable.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int color = 0;

			switch (mode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is created the first time and reused, so each call changes the text of the same
	 * toast instead of building a new one. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Save our state when the activity is stopped, so we can restore when started again.
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible, for example an empty list) is stored as 0, so
			// restoreListScroll always gets a valid start.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(0);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					// Player state and current index are stored only once a list exists. A call
					// before loading keeps only the scroll index.
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Call this to restore the scroll position in the list.
	private void restoreListScroll() {
		// Reads the index stored by saveListState, defaulting to 0. It is called after every
		// adapter update in refreshPlaylistView, so a newly installed list opens at the saved row.
		SharedPreferences pref = getPreferences(0);
		if (pref != null) {
			int listIndex = pref.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * False while unbound or before a list is loaded. It gates the audio broadcasts, seeking, the
	 * prev and next buttons and the play/pause buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The same click listener serves both buttons, so each caller switches on the button code.
	 * Back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this)
			: true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.SylaTia"));

						startActivityForResult(intent, CONFIRM_WRITE_SETTINGS);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second gate of the sound flow: external storage write permission. If it is granted, the
	 * sound is set at once and the pending fields are cleared. If not, the request type is used as
	 * the permission request code, and the stored track index waits for
	 * onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the confirm dialog comes first and
			// the permission is asked for only after OK. Otherwise the system prompt opens
			// directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio590194.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else {
			// Maps the request to a RingtoneManager type; for example REQUEST_SET_ALARM_SOUND (3)
			// becomes TYPE_ALARM. Other request types do nothing.
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CONFIRM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always returns "audio_event"; callers discard the value.
	 */
	private static String getEventName() {
		return ("Audio")
			.toLowerCase() + "_event";
	}

	/**
	 * Gives the display name for a RingtoneManager type. Any other type throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE counts as no
	 * phone. The result hides the ringtone menu item and refuses ringtone requests.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in this order: storage mounted, list loaded, index valid, not a live stream, and
	 * a phone present for ringtones. The first failure shows its own toast. If all pass,
	 * SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex)
						: null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without a menu item yet (before onCreateOptionsMenu), the request is stored in
	 * progressWhenReady so it can start once the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean startPending = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			startPending = true;
		}
		progressWhenReady = startPending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * A named private file rather than the activity's own preferences, so shuffle and repeat modes
	 * are shared by every instance of this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode supplies OFF as its default, so the list and service fallbacks are
		// used only when getAppPreferences returns null. A stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the stored preference with a SEQUENTIAL default, then the
		// list, then the service, then SEQUENTIAL.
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			String modeText = pref.getString(
				PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeText);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			String modeText = pref.getString(
				PREF_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeText);
		}

		return mode;
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the four resource arrays and save
	 * it to the JSON file. The expander handed over in the manager's static slot gives the id,
	 * source, modes and owner class but adds no tracks here. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.SylaTia.Audio590194.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio590194_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio590194/playlist_22";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio590194_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590194_track_files);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590194_track_titles);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590194_track_descriptions);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590194_track_types);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590194_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The list itself goes through the manager's static setLastPlaylist; only the file name
	 * travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.SylaTia.Audio590194.PlaylistManager.action.SAVE",
			null, this, Audio590194_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590194_playlist.json");
		Audio590194_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.SylaTia.Audio590194.PlaylistManager.action.LOAD",
			null, this, Audio590194_PlaylistManager.class);
		intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590194_playlist.json");
		intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The first call creates the adapter, with this activity as both click and context-menu
	 * listener, and gives it the cache service, which may still be null until cacheConnection sets
	 * it. Later calls only swap the list. The saved scroll position is then applied, and a pending
	 * auto-play is tried if the service is bound.
	 */
	private void refreshPlaylistView() {
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590194));
			((PlaylistAdapter) recycler.getAdapter()).setCacheService(cacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			// An explicit auto-play track is used once and always reset to -1. It starts only if
			// the service is stopped, or paused on some other list, so a paused track of this list
			// is not restarted.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	// Hands a newly loaded playlist to the service, keeping the current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist = newPlaylist before calling, so the matches test compares the
		// service's list with the new one. A service list from a different playlist ends the
		// method early and keeps its own list.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				// Only update currentIndex if we are not already playing the current list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's track when the list is reloaded. For example, if the
					// service index is 3 but its current item Y is not at 3, Y is searched for in
					// the new list by item and then by uri, and the new list's current index is
					// set to where it is found.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
						|| !AudioItem.areSame(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Not at current index. See if we can find current item in new list.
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before the service is given it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Sets the index first, so the service starts from the chosen row, and reads the item through
	 * the adapter, so the adapter must already exist. Nothing happens while the service is
	 * unbound; an auto-play is then handled by onServiceConnected.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem audioItem = adapter != null
			? (AudioItem) adapter.getItem(trackIndex)
			: null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
			// A started service keeps running after this activity unbinds, so playback continues
			// past onStop.
			startService(intent);
			titleView = null;
			// Binds when not bound yet, and the UI refreshes on connect. An already bound service
			// gets refreshPlaybackUi at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is not found yet, so onSaveInstanceState keeps
		// it and onCreate shows it again.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * True for a non-null uri that differs from the last stream without metadata. A null uri gives
	 * false, so a null stream uri goes straight to empty info.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while the service is playing this
		// list, play in every other case.
		boolean playingThis = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops blinking with the time left visible. It does nothing until the time view has been
	 * looked up.
	 */
	private void stopTimeBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when this
	 * list is paused and stopped by stopTimeBlink and onDestroy.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkState
					? View.VISIBLE
					: View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position, then posts itself again 1000 ms
	 * later while the service is playing, so the chain ends when playback stops. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * On connect: store the service, refresh the controls, blink if this list is paused, reconcile
	 * the two lists, run any auto-play, then redraw both indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The service is active.
			// Update UI elements.
			refreshPlaybackUi();
			if ((audioService != null)
					&& isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes our list. A service already holding the same playlist
				// keeps its own instance, and we adopt it so later changes made here reach the
				// service.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Hand our playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					// Update the currently-bound adapter's playlist
					final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared "audio_cache.dat" is loaded before this activity's own cache file is
	 * opened. The adapter gets the service, and a cache pass starts so rows show the current
	 * download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.openCache("Audio590194_cache.dat");
			if (recycler.getAdapter() != null) {
				((PlaylistAdapter) recycler.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
			loader = null;
		}
	};

	/**
	 * Background pass over the list that brings cache entries in line with the files on disk and
	 * with playback. It returns a Boolean telling whether any entry changed, and onPostExecute
	 * redraws the rows if so. startCacheSync sets activity before calling execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio590194 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			// One reference is taken, so a list swapped in on the UI thread does not change the
			// list walked here.
			final Playlist list = activity.playlist;
			if ((list != null) && (activity.cacheService != null)) {
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();
				// The first branch runs whenever audioService is set, whatever its state; only
				// that branch also updates the PLAYING, STREAMING, STOPPED and PAUSED states.
				boolean isPlaying = (activity.audioService != null);

				if (isPlaying) {
					boolean samePlaylist = (activity.audioService != null) && list.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item counts only when the service is playing this
					// list; otherwise every row is compared with AudioItem.empty().
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					boolean updatedItems = false;
					int playlistCount = list.size();

					for (int i = 0; i < playlistCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = list.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean sameAsCurrentItem = item.isSameAs(currentItem);

							// Only urls the cache already knows get file checks and state changes
							// here.
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {
									// The file is only probed while storage is readable. Otherwise
									// fileExists is false, so a downloaded entry is cleared here and a
									// DOWNLOADED entry below drops to NONE.
									boolean fileExists = (storageReadable && (activity.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										? new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists()
										: false;

									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
										updatedItems = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry whose file is found is marked downloaded.
									// Otherwise it is reset to NONE. Either way the list needs a
									// redraw.
									boolean fileExists = (storageReadable && (activity.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										? new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists()
										: false;

									if (fileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updatedItems = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only while storage is writable,
								// and only for remote, non-live items.
								if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote()
										&& !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !sameAsCurrentItem) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										updatedItems = true;
									}
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. Any other state leaves
							// the entry as it is.
							if (samePlaylist && sameAsCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setState(url,
										activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									updatedItems = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									updatedItems = true;
								}
							}
						}
					}

					return updatedItems;
				} else {
					boolean updatedItems = false;
					int playlistCount = list.size();

					for (int i = 0; i < playlistCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = list.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {
									boolean fileExists = (storageReadable && (activity.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										? new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists()
										: false;

									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
										updatedItems = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (storageReadable && (activity.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										? new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists()
										: false;

									if (fileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updatedItems = true;
								}
							}
						}
					}

					return updatedItems;
				}
			}

			return false;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled pass does not redraw. doInBackground returns a Boolean on every path, so the
		 * cast holds.
		 */
		@Override
		protected void onPostExecute(Object o) {
			if (!isCancelled()) {
				Boolean updatedItems = (Boolean) o;

				if (updatedItems && (activity.recycler != null)) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancels a running cache pass and starts a new one over the current playlist.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			// cancel(true) interrupts the old pass. It stops at its next isCancelled check, and
			// AsyncTask skips its onPostExecute.
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Registered in onStart for the STATUS_CHANGE, LOADED and ERROR cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show their track's download state, so every cache broadcast redraws the list. A
			// loaded cache is checked against the files on disk. An error shows its message, which
			// the service puts in ERROR_MESSAGE or, for a download, in FILE.
			String action = intent.getAction();

			if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
				startCacheSync();
			} else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
				showToast((errorMessage != null) ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
			}
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the player broadcasts. Every broadcast is ignored unless the
	 * service is playing this list, so playback of another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
				intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, since valueOf throws for any
				// other value, including null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped can arrive before the seek bar was looked up, so it is found
						// here. The title is cleared unless it already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing runs the full refresh, which also sets the seek bar range and
						// starts progressUpdater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows show each track's play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

				// Null or empty text shows the no-track string. When the service is stopped and
				// the title was something other than that string, the title is cleared instead;
				// for example, "Song A" after a stop becomes "".
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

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

	/**
	 * Registered in onStart for the five playlist manager broadcasts. LOADED and EXPANDED install
	 * the manager's last list here and in the service, NOT_LOADED starts an expand, and an expand
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it tells whether the service had no
				// list or held the old version of this one. It is false while unbound, which
				// guarantees audioService is set at the setPlaylist below.
				boolean samePlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio590194_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list takes the stored modes rather than the ones saved with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The list is written back to the JSON file right after loading. The EXPANDED
					// branch skips this because expandPlaylist asked the manager to save after
					// expanding.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null)
						&& isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio590194_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.SylaTia.Audio590194.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes, such as a click reported with no adapter position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Every item uses the request type as group and the track index as item id, which
		// onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry
		// also needs phone hardware.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(REQUEST_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(REQUEST_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(REQUEST_SHARE_AUDIO, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// A remote file can be downloaded (and played), its running download cancelled and
			// its downloaded copy deleted.
			if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				// Worked states: while QUEUED or DOWNLOADING only Cancel is shown; once the file
				// is downloaded only Delete; otherwise both Download and play and Download.
				CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;

				if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(REQUEST_STOP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				} else if ((cacheService != null) && cacheService.isDownloaded(audioItem.uri)) {
					menu.add(REQUEST_REMOVE_ITEM_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(REQUEST_CACHE_TRACK, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(REQUEST_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590194_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A primaryColor of -1 leaves the music controls background alone. The accent is always passed
	 * on, and applyToolbarColors falls back to the theme when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the music controls are inflated and the buttons wired before the list and
		// state are restored, and the colors are applied last, once every view they tint exists.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio590194_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (sourceIndex == -1) {
			sourceIndex = AppInfo.getThemeId(this);
		}

		boolean expandPlaylist = false;

		// If there is saved state, then restore values.
		if (savedInstanceState != null) {
			// The local flag is true when a track info dialog was showing or a fetch was pending.
			// It makes loadPlaylist below use a maximum age of 0 instead of 86400000 ms (24
			// hours).
			expandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = expandPlaylist;
			// The keys here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				expandPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
		}

		{
			Intent intent = getIntent();

			// Only a fresh launch reads the auto-play extra, so recreating the activity after
			// rotation does not start the track again.
			if (intent != null && savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
				intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
			}
			pendingAutoPlay = false;
		}

		// If there is a playlist manager loading, skip loading the playlist independently
		if (!Audio590194_PlaylistManager.isLoading(this)) {
			// An expandable list is loaded from the saved JSON file, and the refresh menu item is
			// shown. Otherwise the list is built right away from the four resource arrays and
			// shown without any service round trip.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio590194_track_types, R.array.Audio590194_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!showingTrackInfo && !expandPlaylist) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio590194/playlist_22";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio590194_track_files,
						R.array.Audio590194_track_titles,
						R.array.Audio590194_track_descriptions,
						R.array.Audio590194_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// A load is already running, so none is started; this instance relies on the manager's
			// broadcast to deliver the list.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio590194_track_types, R.array.Audio590194_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Is the Playlist Manager currently expanding the list?
			if (Audio590194_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme; onToolbarSwatchReady
		// may later replace them.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while track info is showing;
		// otherwise trackInfoScrollY is not written to the bundle.
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestType);
		outState.putInt("PendingRingtoneType", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player and cache services unless already bound or binding, and registers each
	 * receiver that onStop cleared. refreshPlaybackUi runs with whatever service reference is
	 * held; onServiceConnected refreshes again once binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, so the controls can show
			// its state even before anything plays.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindingInProgress) {
			cacheBindingInProgress = true;
			bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
			filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
			filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
			filter.addAction("com.SylaTia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SylaTia.Audio590194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SylaTia.Audio590194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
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

		refreshPlaybackUi();
	}

	/**
	 * The seek bar is looked up on every call. With the service playing this list, the controls
	 * show its position and duration and a seek listener is installed. Otherwise the bar is
	 * disabled, the times read "0:00", the title shows no track and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar range is the track duration, in the same unit as
					// getCurrentPosition, so progress and position can be used as the same number.
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts progressUpdater, which keeps posting itself for as long as the
						// service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this list plays. Calls to
						// setProgress from this code report fromUser false and are skipped.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists the manager's stored status decides what to do: EXPANDED expands
		// again, SAVED reloads the file with a 24-hour age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio590194_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Runs on every pause, so the scroll row, player state and current index are stored before
		// the activity may be stopped.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved to its file unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio590194_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are cleared after unbinding, so the next onStart binds again.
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

		// Each receiver is set to null after unregistering, so onStart registers a new one.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Views can change before the next start, so the cached title and seek bar are dropped.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its listener does not open a dialog after the
		// activity is gone.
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. SEQUENTIAL maps to shuffle off
		// and every other mode to shuffle on; repeat falls back to the off entry.
		Playlist.ShuffleMode shuffleMode = getShuffleMode();

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				menuItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on));
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode = getRepeatMode();
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				menuItem = repeatMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is kept in the toolbar when enabled and removed otherwise.
		if (shareMenuEnabled) {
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
		// The refresh item exists only for expandable lists, and a refresh asked for before this
		// point starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is stored before expanding, so the rebuilt list reopens at
				// the same row.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The shuffle choices leave result false, so super's onOptionsItemSelected also runs
			// for them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices need a loaded list; without one, result stays false and super handles
			// the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			// The share text prefers the service's current title and a remote item's URL. It then
			// tries the selected item of our list, and finally the source name.
			case R.id.share: {
				String message = "";

				// Worked example: with a prepared service playing "Rain" from a remote uri u, the
				// text is listening_to formatted with "Rain", then a space and u. Here the uri
				// goes after the formatted string, while buildNowPlayingText puts it inside.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				result = true;
				break;
			}
			default:
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Worked example: title "Rain", artist "X", album "Y" gives "Rain (X, Y)"; with only an album,
	 * "Rain (Y)"; with none, "Rain". A remote item's URL is appended after a space. Without a title
	 * the URL alone is used. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String titleArtistAlbum = title + " (";

					if (hasArtist) {
						titleArtistAlbum += artist;
						if (hasAlbum) {
							titleArtistAlbum += ", " + album;
						}
						if (hasYear) {
							titleArtistAlbum += ", " + year;
						}
					} else if (hasAlbum) {
						titleArtistAlbum += album;
						if (hasYear) {
							titleArtistAlbum += ", " + year;
						}
					} else if (hasYear) {
						titleArtistAlbum += year;
					}

					nowPlayingText += (titleArtistAlbum + ")");
				} else {
					nowPlayingText += title;
				}

				// The URL is added only for remote items.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// An item with no title uses its uri alone. If that is also empty, an empty string
				// is formatted into listening_to.
				String url = item.uri;

				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * A primaryColor of -1 takes the toolbar theme's primary color, when the theme resolves, as
	 * accentColor. secondaryColor starts as accentColor, and the theme may derive another. Play,
	 * pause, prev, next and the texts take accentColor, and the two indicators take secondaryColor
	 * until their mode updates tint them again.
	 */
	private void applyToolbarColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, themeId);
				primaryColor = ThemeUtils.getPrimaryColor(themeContext);
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}

		secondaryColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Play gives the service our list and plays its current index, or 0 with no list. Pause and
	 * stop send the service actions. Prev and next go to the service only while it plays this
	 * list; otherwise they move our list's index and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles between the two shuffle modes and shows a toast for the
				// new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
				// each.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateItemContextMenu. An id of -1 means
		// the item did not come from that menu, so super handles it.
		final int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case REQUEST_PLAY_ITEM:
			case REQUEST_PLAY_ITEM_FROM_LINK:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case REQUEST_PAUSE_ITEM: {
				boolean canPause = false;

				// Pause and stop go to the service only when it is playing this playlist and the
				// index is its current track. Otherwise the choice is ignored.
				if ((audioService != null) && (playlist != null)) {
					canPause = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				}

				if (canPause) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case REQUEST_STOP_ITEM: {
				boolean canStop = false;

				if ((audioService != null) && (playlist != null)) {
					canStop = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				}

				if (canStop) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The current track of this list is rewound in the service and its stored position
			// reset. For any other track only the stored cache position is reset, so it starts
			// from 0 the next time it plays.
			case REQUEST_REPLAY: {
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(trackIndex), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case REQUEST_STOP_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case REQUEST_REMOVE_ITEM_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						Intent intent = null;

						// While the cache service is bound it deletes directly; otherwise a DELETE
						// intent starts it with the uri.
						if (cacheService == null) {
							intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
						} else {
							cacheService.delete(audioItem.uri);
						}
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;
			case REQUEST_CACHE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null)
							&& audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Builds a PLAY intent for the service, wraps it in a PendingIntent and
						// hands it to the cache service, so playback starts once the download
						// ends. The PLAY intent also carries a PendingIntent that reloads the JSON
						// list. Each PendingIntent gets its own IdGenerator code, so the system
						// does not merge them.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio590194_PlaylistManager.getPackagePrefix());

						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.SylaTia.extra.TITLE", title);
						}

						Intent loadIntent = Audio590194_PlaylistManager.buildLoadIntent(this, "Audio590194_playlist.json");
						playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent receiverIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (receiverIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, receiverIntent);
							} else {
								Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
								intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", receiverIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case REQUEST_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null)
							&& audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case REQUEST_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Worked path on API 23 or later without write-settings access: the rationale
					// dialog, then the settings screen, then onActivityResult, then
					// setSoundWithPermission, which may prompt for storage and end in
					// onRequestPermissionsResult before setRingtoneFromItem runs.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case REQUEST_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only the progress dialog is shown here; onPrepareDialog starts the fetch
						// for pendingItem.
						pendingItem = audioItem;
						showDialog(DIALOG_RETRIEVE_TRACK_INFO);
					}
				}
				break;
			case REQUEST_SHARE_AUDIO:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							// buildNowPlayingText always wraps its text in listening_to, so the
							// app-name fallback below applies only if that formatted string comes
							// out empty.
							String message = buildNowPlayingText(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to handler, which was created on
	 * the activity's thread, so the caller may run on any thread. Artist, album and year are
	 * emptied, so those rows hide.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result) {
		pendingItem = null;
		infoTask = null;

		if (handler != null) {
			final AudioItem p_item = item;
			final DownloadResult p_result = result;

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_RETRIEVE_TRACK_INFO);

					String shoutcastText;

					// With no metadata only the item title is shown. Otherwise the title is
					// followed by two line separators and the song title, and the server lines
					// report online when status is non-zero, then listeners, peak, maximum and
					// bitrate.
					if ((p_result == null) || (p_result == DownloadResult.empty())) {
						shoutcastText = "";
						trackInfoTitle = p_item.title;
					} else {
						String ls = System.getProperty("line.separator");
						trackInfoTitle = ((p_result.getSongTitle().length() > 0) ? (p_item.title + ls + ls + p_result.getSongTitle()) : p_item.title);
						shoutcastText = getString((p_result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls;
						shoutcastText += getString(R.string.metadata_current_listeners, p_result.currentListeners, p_result.uniqueListeners) + ls;
						shoutcastText += getString(R.string.metadata_peak_listeners, p_result.peakListeners) + ls;
						shoutcastText += getString(R.string.metadata_max_listeners, p_result.maxListeners) + ls;
						shoutcastText += getString(R.string.metadata_bitrate, p_result.bitrate);
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = p_item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that returned nothing is recorded, so the next info request
					// for it skips the query and shows empty info at once.
					if (isNewBadHtml(p_item.uri) && p_item.type.isLiveStream()
						&& ((p_result == null) || (p_result == DownloadResult.empty()))) {
						lastBadHtml = p_item.uri;
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater li = LayoutInflater.from(this);

				// The view is kept for onPrepareDialog and for onSaveInstanceState's scroll read.
				// OK and cancel both clear showingTrackInfo, so a rotation after closing does not
				// reopen the dialog.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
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
			}
			break;
			case DIALOG_RETRIEVE_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch only while a task is
						// running, and also drops pendingItem so a rotation does not restart it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
						}
					}
				});
				result = pd;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Managed dialogs run this each time they are shown, including when they are shown again after
	 * rotation. For track info it refills the rows from the saved strings; for the progress dialog
	 * it starts, or restarts, the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View av = trackInfoView.findViewById(R.id.artist_heading);
					View al = trackInfoView.findViewById(R.id.artist_line);
					TextView at = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section's heading, line and text are shown only when its string is
					// non-empty; the same pattern repeats for album, year, server data and
					// description.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (al != null) {
							al.setVisibility(View.VISIBLE);
						}
						if (at != null) {
							at.setText(trackInfoArtist);
							at.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (al != null) {
							al.setVisibility(View.GONE);
						}
						if (at != null) {
							at.setVisibility(View.GONE);
						}
					}
					av = trackInfoView.findViewById(R.id.album_heading);
					al = trackInfoView.findViewById(R.id.album_line);
					at = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (al != null) {
							al.setVisibility(View.VISIBLE);
						}
						if (at != null) {
							at.setText(trackInfoAlbum);
							at.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (al != null) {
							al.setVisibility(View.GONE);
						}
						if (at != null) {
							at.setVisibility(View.GONE);
						}
					}
					av = trackInfoView.findViewById(R.id.year_heading);
					al = trackInfoView.findViewById(R.id.year_line);
					at = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (al != null) {
							al.setVisibility(View.VISIBLE);
						}
						if (at != null) {
							at.setText(trackInfoYear);
							at.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (al != null) {
							al.setVisibility(View.GONE);
						}
						if (at != null) {
							at.setVisibility(View.GONE);
						}
					}
					av = trackInfoView.findViewById(R.id.shoutcast_heading);
					al = trackInfoView.findViewById(R.id.shoutcast_line);
					at = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (al != null) {
							al.setVisibility(View.VISIBLE);
						}
						if (at != null) {
							at.setText(trackInfoShoutcast);
							at.setVisibility(View.VISIBLE);
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (al != null) {
							al.setVisibility(View.GONE);
						}
						if (at != null) {
							at.setVisibility(View.GONE);
						}
					}
					av = trackInfoView.findViewById(R.id.description_heading);
					al = trackInfoView.findViewById(R.id.description_line);
					at = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (av != null) {
							av.setVisibility(View.VISIBLE);
						}
						if (al != null) {
							al.setVisibility(View.VISIBLE);
						}
						if (at != null) {
							at.setText(trackInfoDescription);
							at.setVisibility(View.VISIBLE);

							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (sv != null) {
								final ScrollView scroller = sv;

								// Scrolling is posted so it runs after the new text has been laid
								// out; an offset set earlier could be cut to the old content
								// height.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (av != null) {
							av.setVisibility(View.GONE);
						}
						if (al != null) {
							al.setVisibility(View.GONE);
						}
						if (at != null) {
							at.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_RETRIEVE_TRACK_INFO:
				final AudioItem p_item = pendingItem;

				if (p_item != null) {
					// Live streams use MetadataTask unless this uri already returned nothing, in
					// which case empty info is shown without a query. Files read their tags from
					// an asset or from the uri.
					if (p_item.type.isLiveStream()) {
						if (isNewBadHtml(p_item.uri)) {
							pendingItem = p_item;
							MetadataTask shoutcastTask = new MetadataTask(new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
									showTrackInfo(p_item, result);
								}
							});
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { p_item.uri });
						} else {
							showTrackInfo(p_item, DownloadResult.empty());
						}
					} else {
						pendingItem = p_item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
								// A file whose tags could not be read gives no tags item.
								final AudioItem read = (tags != null) ? tags : AudioItem.empty();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
											trackInfoTitle = read.title;
											trackInfoAlbum = read.album;
											trackInfoArtist = read.artist;
											trackInfoYear = read.year;
											trackInfoShoutcast = "";
											trackInfoDescription = p_item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (p_item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								// Asset paths are prefixed with the list's folder when one is set;
								// for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
								String path = p_item.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(p_item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[] { p_item.uri });
						}
					}
				} else {
					// With no pending item, for example after a cancel, the progress dialog is
					// removed instead of left waiting.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}
}
